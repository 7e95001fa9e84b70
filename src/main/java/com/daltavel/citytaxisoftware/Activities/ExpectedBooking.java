/*
 * Shows the driver's expected bookings, fetched from the booking service, in a list under a tinted
 * action bar, with back navigation to the dashboard. onCreate styles the action bar, writes
 * this screen's number into the shared Prefs store and starts the fetch through init, which
 * calls refreshBookingFromServer. refreshBookingFromServer reads the stored
 * driver profile and, only when the network is reported available, runs GetBookingTask. That task
 * shows a progress dialog, calls ExpendableServices on a worker thread, then binds the result
 * through a new BaseAdapterClass or shows a toast when the result is null. The fields driverId,
 * orgId, responce, progressDialog and adapter are shared between the activity and the task.
 */
package com.daltavel.citytaxisoftware.Activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

import com.milerex.bgloc.daltavelDataAccess.BookingLocalDao;
import com.milerex.bgloc.daltavelDataAccess.UserLocalDAO;
import com.milerex.bgloc.daltavelModels.BookingDataModel;
import com.milerex.bgloc.daltavelModels.DriverProfileModel;
import com.milerex.bgloc.daltavelUtils.Utils;
import com.pixplicity.easyprefs.library.Prefs;
import com.daltavel.citytaxisoftware.ActionServices.ExpendableServices;
import com.daltavel.citytaxisoftware.R;
import com.daltavel.citytaxisoftware.Utils.DelayedProgressDialog;
import com.daltavel.citytaxisoftware.widget.BaseAdapterClass;

import java.util.ArrayList;

public class ExpectedBooking extends AppCompatActivity {
    private ListView listBooking;
    private BookingDataModel item;
    private ArrayList<BookingDataModel> listData;
    private BaseAdapterClass adapter;
    private SharedPreferences myPrefs;
    private SharedPreferences.Editor editor;
    private String driverId;
    private DelayedProgressDialog progressDialog;
    private Context mContext;
    private GetBookingTask bookingTask;
    String orgId;
    Drawable upArrow;
    ArrayList<BookingDataModel> responce=null;
    int bookid;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.expected_booking);
        mContext=this;
        // Each screen writes its own number under "CurrentActivityNo", 10 here, replacing whatever
        // the previous screen stored.
        Prefs.putInt("CurrentActivityNo",10);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        String getHeaderTextColor = getString(R.string.headertextcolor);
        String getCurrentTitle = "Expected Booking";
        // The title is wrapped in a font tag built from the header text colour string, so that
        // resource must be a colour both Html and Color.parseColor accept, for example "#FFFFFF".
        getSupportActionBar().setTitle(fromHtml("<font color=" + getHeaderTextColor + ">" + getCurrentTitle + "</font>"));


        // API 21 and later use the theme-aware getDrawable overload; older versions fall back to
        // AppCompatResources, which can also load vector drawables there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            upArrow = getResources().getDrawable(R.drawable.ic_leftarrow, getTheme());
        }
        else
        {
            upArrow = AppCompatResources.getDrawable(this,R.drawable.ic_leftarrow);
        }
//To view back button
        upArrow.setColorFilter(Color.parseColor(getHeaderTextColor), PorterDuff.Mode.SRC_ATOP);
        // The arrow tinted with the same header colour replaces the default up indicator, so the
        // arrow and the title match.
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        getSupportActionBar().setBackgroundDrawable(
                new ColorDrawable(ContextCompat.getColor(this, R.color.drawer_color)));
        listBooking = (ListView) findViewById(R.id.list_booking);
        orgId = String.valueOf(Utils.orgIdSharedPreferences(mContext));
        init();
    }


    /**
     * On Android N and later the two-argument form with legacy mode is used; older versions only
     * have the one-argument call, which parses the same way. It is static, so it needs no activity
     * instance.
     */
    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        Spanned result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        else
        {
            result = Html.fromHtml(html);
        }
        return result;
    }

    private void init() {
        BookingLocalDao bookingLocalDao = new BookingLocalDao(mContext);
        listData = new ArrayList<>();
        refreshBookingFromServer();
    }

    /**
     * Only slots 0 and 1 of the array are filled, and doInBackground reads driverId and orgId from
     * fields rather than from these params. driverId must therefore be set here before execute.
     * When offline no task starts and the list is left as it was.
     */
    private void refreshBookingFromServer() {
        String[] params = new String[3];
        params[0] = "sendLatLng";
        UserLocalDAO loadDriverinfo = new UserLocalDAO(mContext);
        DriverProfileModel driverProfileModel = new DriverProfileModel();
        driverProfileModel = loadDriverinfo.getUserInfo();
        driverId = driverProfileModel.getDriverID();
        params[1] = driverProfileModel.getDriverID();
        if (Utils.isNetworkAvailable(mContext)) {
            bookingTask = new GetBookingTask();
            bookingTask.execute(params);
        }
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker thread,
     * so the list reaches the UI only through the return value.
     */
    private class GetBookingTask extends AsyncTask<String, Void, ArrayList<BookingDataModel>> {
        @Override
        protected void onPreExecute() {
            // The dialog cannot be cancelled by the user while the request runs, and it is kept in
            // a field so onPostExecute can close it.
            progressDialog = new DelayedProgressDialog();
            progressDialog.setCancelable(false);
            if (progressDialog != null) {
                progressDialog.show(getFragmentManager(), getResources().getString(R.string.app_name));
            }
        }

        @Override
        protected ArrayList<BookingDataModel> doInBackground(String... strings) {
            try {
                ExpendableServices expendableServices = new ExpendableServices();
                // Request type "1" is sent with orgId and driverId, and the result lands in the
                // shared responce field. If the call throws, the field keeps its earlier value,
                // null on the first run, and that value is returned.
                responce = expendableServices.getExpendedBookingList(Utils.domainServiceName(mContext),"1",orgId,driverId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return responce;
        }

        @Override
        protected void onPostExecute(final ArrayList<BookingDataModel> bookingData) {
            // The dialog is closed and cleared before branching, so it goes away whether or not
            // data arrived.
            if (progressDialog != null) {
                progressDialog.cancel();
                progressDialog = null;
            }
            if (bookingData!=null)
            {
                try {
                    // The old adapter is notified and then replaced by a new one bound to the
                    // fresh list, instead of updating its data in place.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    adapter = new BaseAdapterClass(mContext, R.layout.expected_booking_custom_list, bookingData);
                    listBooking.setAdapter(adapter);
                    listData = bookingData;

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else
            {
                // Only a null result reaches this toast; a non-null empty list is bound and shows
                // as an empty list.
                Toast.makeText(mContext,"No any expected booking allocated",Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // listData is created in init and replaced by each fetched list, so the list is rebound
        // here to the bookings last shown.
        if (listData != null) {
            adapter = new BaseAdapterClass(mContext, R.layout.expected_booking_custom_list, listData);
            listBooking.setAdapter(adapter);
        }
    }

    @Override
    public void onBackPressed() {
        // Back and up both start UserDashboard explicitly and finish this screen, so it is not
        // kept on the back stack.
        Intent i = new Intent(ExpectedBooking.this, UserDashboard.class);
        startActivity(i);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item) {
        if (item.getItemId() == android.R.id.home)
        {
            Intent i = new Intent(ExpectedBooking.this, UserDashboard.class);
            startActivity(i);
            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
