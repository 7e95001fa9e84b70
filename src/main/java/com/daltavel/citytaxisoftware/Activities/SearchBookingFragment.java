/*
 * Looks up a booking by the PNR typed into this fragment and hands the result to the hosting
 * UploadDocActivity, which every cast here assumes is the fragment's activity. On creation it
 * either searches at once for the activity's bookingId or pre-fills the PNR last saved in the
 * myPrefsRecentSignature preferences and waits for the search button. A search posts the domain,
 * organisation id, driver id and PNR as a JSON body through callApi. Its listeners pass a type
 * string to NewVolleyResponse or NewVolleyErrorResponse. The success path closes the progress
 * dialog and copies the first booking record's ids into the activity. It then has the activity
 * create a booking folder or load the document list.
 */
package com.daltavel.citytaxisoftware.Activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.milerex.bgloc.daltavelDataAccess.UserLocalDAO;
import com.milerex.bgloc.daltavelModels.DriverProfileModel;
import com.milerex.bgloc.daltavelUtils.Utils;
import com.daltavel.citytaxisoftware.R;
import com.daltavel.citytaxisoftware.Utils.DelayedProgressDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the widgets found in onCreateView and the ids needed for the search request; the booking
 * state read later by other screens is kept on the activity, not here.
 */
public class SearchBookingFragment extends Fragment {

    View view;
    Button btnSearch;
    EditText etPnr;
    DelayedProgressDialog progressDialog;
    /**
     * Used only for its window token, so hideKeyBoard can close the soft keyboard.
     */
    RelativeLayout rltReturningHome;
    SharedPreferences myPrefsRecentSignature;
    /**
     * Filled from the recent-signature preferences only when the activity has no bookingId.
     */
    String RecentSignatureBookingId = "",RecentSignaturePNR = "";
    /**
     * orgId and driverId are set once in onCreateView; the two folder ids are overwritten by each
     * search response.
     */
    String textcolor,orgId,driverId,GoogleBookingFolderId,GoogleDriverFolderId;

    /**
     * Fills the header, captures orgId and driverId, and chooses between an immediate search and a
     * pre-filled PNR. The button listeners are attached after any immediate search starts, which
     * is safe because the response arrives asynchronously.
     */
    @SuppressLint("WrongViewCast")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.search_booking, container, false);
        final NestedScrollView sv = (NestedScrollView)view.findViewById(R.id.scroll);
        textcolor = getString(R.string.headertextcolor);
        ((UploadDocActivity) getActivity()).tvHeader.setText(fromHtml("<font color="+textcolor+">Search Booking</font>"));
        btnSearch = (Button) view.findViewById(R.id.btnSearch);
        etPnr = (EditText)view.findViewById(R.id.etPnr);
        rltReturningHome = (RelativeLayout)view.findViewById(R.id.rltReturningHome);
        // Read once here, so a later change to the stored organisation or user is not seen until
        // the view is recreated.
        orgId = String.valueOf(Utils.orgIdSharedPreferences(getActivity()));
        UserLocalDAO dataUser = new UserLocalDAO(getActivity());
        DriverProfileModel homeDataModel = new DriverProfileModel();
        homeDataModel = dataUser.getUserInfo();
        driverId = homeDataModel.getDriverID();

        // A non-null bookingId on the activity means a booking is already chosen, so it is put in
        // the PNR field and searched without waiting for a tap and without the network check the
        // button does.
        if(((UploadDocActivity)getActivity()).bookingId !=null)
        {
            etPnr.setText(((UploadDocActivity)getActivity()).bookingId);
            callSearchApi();
        }
        else {

            // The preference file is opened only on this branch, so the recent-signature values
            // stay empty when a bookingId exists.
            myPrefsRecentSignature = getActivity().getSharedPreferences("myPrefsRecentSignature", getActivity().MODE_PRIVATE);
            RecentSignaturePNR = myPrefsRecentSignature.getString("PNR", null);
            RecentSignatureBookingId = myPrefsRecentSignature.getString("BookingId", null);
            // Only a non-empty saved PNR is copied into the field; the search still waits for the
            // button.
            if (RecentSignaturePNR != null && !TextUtils.isEmpty(RecentSignaturePNR))
            {
                etPnr.setText(RecentSignaturePNR);
            }

        }

        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Waits 200 ms before scrolling to y = 500 so the scroll is not fighting layout
                // changes such as the keyboard closing.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sv.smoothScrollTo(0, 500);
                    }
                }, 200);

                // Without a connection only a toast is shown and no dialog or request is started.
                if(Utils.isNetworkAvailable(getActivity()))
                {
                    callSearchApi();
                }
                else
                {
                    Toast.makeText(getActivity(), "NetWork Not Available Please Check Internet Connection & Try Again!",Toast.LENGTH_LONG).show();
                }
            }
        });

        // Runs on both gaining and losing focus, and each time makes the same delayed scroll to y
        // = 500.
        btnSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sv.smoothScrollTo(0, 500);
                    }
                }, 200);
            }
        });

        return view;
    }
    /**
     * Picks the legacy-mode overload on API 24 and above and the single-argument form below it, so
     * both return the same kind of Spanned.
     */
    public static Spanned fromHtml(String html){
        Spanned result;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            result = Html.fromHtml(html);
        } else {
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        return result;
    }
    private void callSearchApi() {
        // An empty PNR field stops the search before any dialog or request is created, so no
        // dialog is left open.
        if(!TextUtils.isEmpty(etPnr.getText().toString()))
        {
            progressDialog = new DelayedProgressDialog();
            progressDialog.setCancelable(true);
            if (this.progressDialog != null)
            {
                // The dialog is shown through the platform fragment manager, tagged with the app
                // name; it is closed by either response handler.
                progressDialog.show(getActivity().getFragmentManager(), getResources().getString(R.string.app_name));
            }
            // The type string "GetImagesBooking" must match the check in NewVolleyResponse, or the
            // response is ignored and the dialog stays open.
            callApi(getVendorDocumentUpload(Utils.domainServiceName(getActivity()),orgId,driverId,etPnr.getText().toString()),"https://api.taxiservice.example/driver/GetImagesBooking","GetImagesBooking");
        }
        else
        {
            Toast.makeText(getActivity(),"Please Enter Booking Id", Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Builds the request body keys DomainName, OrgId, DriverId and PNR; for example PNR "AB12"
     * becomes the entry PNR=AB12 in the JSON object.
     */
    private Map<String, String> getVendorDocumentUpload(String domain, String orgid,String driverid,String PNR) {
        Map<String, String> params = new HashMap<String, String>();
        try {
            params.put("DomainName", domain);
            params.put("OrgId", orgid);
            params.put("DriverId", driverid);
            params.put("PNR", PNR);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return params;
    }

    /**
     * Each call builds and starts a fresh request queue with a 1 MB disk cache, stopped once its
     * request is done; Type is passed through so the response handlers can pick the right branch.
     */
    public void callApi(final Map<String, String> map, String url, final String Type) {
        Network mNetwork;
        RequestQueue mRequestQueue;
        Cache cache;
        //it's called when volley responce is success
        Response.Listener<JSONObject> sucessListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.e("Response", "" + response);

                NewVolleyResponse(response, Type);
            }
        };

        //it's called when volley responce is error
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                NewVolleyErrorResponse(error, Type);
            }
        };


        //Settingup volley
        RequestQueue queue = null;
        // A 1024 * 1024 = 1,048,576 byte cache under the app's cache directory.
        cache = new DiskBasedCache(getActivity().getCacheDir(), 1024 * 1024);
        mNetwork = new BasicNetwork(new HurlStack());
        mRequestQueue = new RequestQueue(cache, mNetwork);
        mRequestQueue.start();
        // The finished listener runs after success or error, so each call's queue stops once its
        // request is done.
        mRequestQueue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
            @Override
            public void onRequestFinished(Request<Object> request) {
                mRequestQueue.stop();
            }
        });
        DefaultRetryPolicy policy = new DefaultRetryPolicy(30000, 1, 1f);
        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, url,
                new JSONObject(map), sucessListener, errorListener);
        // A 20000 ms timeout with 0 retries means a single attempt that fails after about 20
        // seconds without a reply.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mRequestQueue.add(postRequest);
    }
    /**
     * The type is not used here; every failure only closes the keyboard and the dialog, with no
     * message to the user.
     */
    private void NewVolleyErrorResponse(VolleyError error, String type) {
        // The fragment may have left its activity while the request ran.
        if (getActivity() != null) hideKeyBoard();
        if (this.progressDialog != null) {
            progressDialog.cancel();
        }
    }
    /**
     * Needs an attached activity and an inflated view, since both the service lookup and the
     * window token come from them.
     */
    private void hideKeyBoard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
        Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(rltReturningHome.getWindowToken(), 0);
    }
    /**
     * Only the GetImagesBooking type is handled; any other type leaves the dialog open.
     */
    private void NewVolleyResponse(JSONObject response, String type) {

        if (type.equalsIgnoreCase("GetImagesBooking")) {
        // Any exception in this block, such as a missing key or an empty Cargo array, is caught
        // and ignored, so activity fields already set before that step keep their new values.
        try {
            if(progressDialog != null)
            {
                progressDialog.cancel();
            }

            hideKeyBoard();
            // Cargo is read as text and parsed into an array, and only its first element is used
            // below.
            JSONArray Jarray = new JSONArray(response.getString("Cargo"));

            if (response!=null)
            {
                // Status "1" takes the full path that copies every booking field; any other status
                // copies only PNR and BookingId.
                if(Jarray.getJSONObject(0).getString("Status").equalsIgnoreCase("1"))
                {
                    GoogleDriverFolderId =Jarray.getJSONObject(0).getString("GoogleDriverFolderId");
                    GoogleBookingFolderId =Jarray.getJSONObject(0).getString("GoogleBookingFolderId");

                    // An empty driver folder id makes the activity create a folder under the root
                    // folder id before the booking fields are copied.
                    if(TextUtils.isEmpty(GoogleDriverFolderId))
                    {
                        ((UploadDocActivity) getActivity()).createFolder(getString(R.string.root_folder_id),1,GoogleDriverFolderId,Jarray.getJSONObject(0).getString("BookingId"),Jarray.getJSONObject(0).getString("PNR"));
                    }

                    ((UploadDocActivity) getActivity()).GoogleBookingFolderIds =GoogleBookingFolderId;
                    ((UploadDocActivity) getActivity()).ParentGSID =GoogleBookingFolderId;
                    ((UploadDocActivity)getActivity()).PNR = Jarray.getJSONObject(0).getString("PNR");
                    ((UploadDocActivity)getActivity()).bookingId = Jarray.getJSONObject(0).getString("BookingId");
                    ((UploadDocActivity)getActivity()).TotalKm = Jarray.getJSONObject(0).getString("TotalKm");
                    ((UploadDocActivity)getActivity()).guestName = Jarray.getJSONObject(0).getString("Name");
                    // Each optional id is copied only when present and non-empty, so an earlier
                    // value on the activity is kept otherwise.
                    if (Jarray.getJSONObject(0).has("GoogleParkId"))
                    {
                        if(!TextUtils.isEmpty(Jarray.getJSONObject(0).getString("GoogleParkId")))
                        {
                            ((UploadDocActivity) getActivity()).GoogleParkId =Jarray.getJSONObject(0).getString("GoogleParkId");
                        }
                    }
                    if (Jarray.getJSONObject(0).has("GoogleTollId"))
                    {
                        if(!TextUtils.isEmpty(Jarray.getJSONObject(0).getString("GoogleTollId")))
                        {
                            ((UploadDocActivity) getActivity()).GoogleTollId =Jarray.getJSONObject(0).getString("GoogleTollId");
                        }
                    }
                    if (Jarray.getJSONObject(0).has("GoogleSignatureId"))
                    {
                        if(!TextUtils.isEmpty(Jarray.getJSONObject(0).getString("GoogleSignatureId")))
                        {
                            ((UploadDocActivity) getActivity()).GoogleSignatureId =Jarray.getJSONObject(0).getString("GoogleSignatureId");
                        }
                    }

                    // With no booking folder yet, the driver folder becomes the parent and a
                    // booking folder is created in it; otherwise the existing folder's documents
                    // are listed.
                    if(TextUtils.isEmpty(GoogleBookingFolderId))
                    {
                        ((UploadDocActivity) getActivity()).ParentGSID =Jarray.getJSONObject(0).getString("GoogleDriverFolderId");
                        ((UploadDocActivity) getActivity()).createBookingFolder(Jarray.getJSONObject(0).getString("GoogleDriverFolderId"),10,Jarray.getJSONObject(0).getString("BookingId"));
                    }
                    else
                    {
                        ((UploadDocActivity) getActivity()).callDocumentList();
                    }
                }
                else
                {
                    // For a non-"1" status no document list is requested, and a booking folder is
                    // created only when the booking folder id is empty.
                    GoogleDriverFolderId =Jarray.getJSONObject(0).getString("GoogleDriverFolderId");
                    GoogleBookingFolderId =Jarray.getJSONObject(0).getString("GoogleBookingFolderId");

                    ((UploadDocActivity)getActivity()).PNR = Jarray.getJSONObject(0).getString("PNR");
                    ((UploadDocActivity)getActivity()).bookingId = Jarray.getJSONObject(0).getString("BookingId");

                    if(TextUtils.isEmpty(GoogleBookingFolderId))
                    {
                        ((UploadDocActivity) getActivity()).ParentGSID =Jarray.getJSONObject(0).getString("GoogleDriverFolderId");
                        ((UploadDocActivity) getActivity()).createBookingFolder(Jarray.getJSONObject(0).getString("GoogleDriverFolderId"),10,Jarray.getJSONObject(0).getString("BookingId"));
                    }

                }


            }
        }
        catch (Exception e)
        {

        }
        }
    }

}
