/*
 * Lists the driver's open bookings fetched from the booking service, with an empty-state panel, a
 * refresh menu item and a tap-through to booking details. onCreate finds the views and calls init.
 * init reads a location id from private preferences, defaulting to "0", and calls
 * refreshBookingFromServer. That method loads the driver profile, saves the driver id to the same
 * preferences and starts GetBookingTask. The task's result replaces listData and is bound through
 * ExpendedNumberCustomRow; the first element's status chooses between the list panel and the
 * no-records panel. A row tap opens ShowExpectedBookingDetails with that row's booking id, and the
 * refresh item runs init again.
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
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.milerex.bgloc.daltavelDataAccess.BookingLocalDao;
import com.milerex.bgloc.daltavelDataAccess.UserLocalDAO;
import com.milerex.bgloc.daltavelModels.BookingDataModel;
import com.milerex.bgloc.daltavelModels.DriverProfileModel;
import com.milerex.bgloc.daltavelUtils.Utils;
import com.milerex.bgloc.daltavelUtils.ccrSettings;
import com.pixplicity.easyprefs.library.Prefs;
import com.daltavel.citytaxisoftware.ActionServices.ExpendableServices;
import com.daltavel.citytaxisoftware.R;
import com.daltavel.citytaxisoftware.Utils.DelayedProgressDialog;
import com.daltavel.citytaxisoftware.widget.ExpendedNumberCustomRow;

import java.util.ArrayList;

public class ExpendedNumberOfBooking extends AppCompatActivity {
    private ExpendedNumberCustomRow adapter;
    private SharedPreferences myPrefs;
    private SharedPreferences.Editor editor;
    private DelayedProgressDialog progressDialog;
    private Context mContext;
    private GetBookingTask bookingTask;
    ArrayList<BookingDataModel> responce=null;
    String orgId;
    Drawable upArrow;
    String textcolor;
    private String locationid;
    int bookid;
    private LinearLayout lnrBooking;
    private LinearLayout lnrNoRecordsFound;
    private LinearLayout lnrLoading;
    private Button btnNoRecordsMoveDashboard;
    private TextView txtEmptyHistory;
    String bookingid;
    private String driverId;
    private ArrayList<BookingDataModel> listDatabooking;
    private ArrayList<BookingDataModel> listData;
    private ListView listBooking;
    PagerAdapter pagerAdapter;
    ViewPager viewPager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.expected_booking);
        mContext=this;
        // This screen writes 11 under "CurrentActivityNo", where the expected-booking screen
        // writes 10.
        Prefs.putInt("CurrentActivityNo",11);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        textcolor = getString(R.string.headertextcolor);
        String getCurrentTitle = "Open Booking";
        getSupportActionBar().setTitle(fromHtml("<font color=" + textcolor + ">" + getCurrentTitle + "</font>"));


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            upArrow = getResources().getDrawable(R.drawable.ic_leftarrow, getTheme());
        }
        else
        {
            upArrow = AppCompatResources.getDrawable(this,R.drawable.ic_leftarrow);
        }
//To view back button
        upArrow.setColorFilter(Color.parseColor(textcolor), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        getSupportActionBar().setBackgroundDrawable(
                new ColorDrawable(ContextCompat.getColor(this, R.color.drawer_color)));

        // The display stays on for as long as this activity's window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        lnrBooking = (LinearLayout) findViewById(R.id.lnrBooking);
        listBooking = (ListView) findViewById(R.id.list_booking);
        lnrNoRecordsFound = (LinearLayout) findViewById(R.id.lnrNoRecordsFound);
        lnrLoading = (LinearLayout) findViewById(R.id.lnrLoading);
        btnNoRecordsMoveDashboard = (Button) findViewById(R.id.btnNoRecordsMoveDashboard);
        txtEmptyHistory = (TextView) findViewById(R.id.txtemptybooking);

        // listData starts empty, not null, so onResume and row taps have a list before the task
        // replaces it.
        listData = new ArrayList<>();

        init();
        // This field is set after init has already started the task, and the task sends the org id
        // from Utils.orgIdSharedPreferences rather than this field.
        orgId = String.valueOf(ccrSettings.ORG_ID);

        // position indexes listData, which onPostExecute sets to the same list it binds to the
        // adapter, so row positions match. The booking id is sent as a string, for example 42
        // becomes "42". Any exception, such as an out-of-range position, is logged and the screen
        // stays open.
        listBooking.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                try
                {
                    Intent i = new Intent(ExpendedNumberOfBooking.this, ShowExpectedBookingDetails.class);
                    i.putExtra("Pos", position);

                    i.putExtra("BookingId",""+listData.get(position).getBookingId());
                    i.putExtra("DriverId",driverId);

                    startActivity(i);
                    // Finishing here means the detail screen replaces this one rather than
                    // stacking on top of it.
                    finish();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        btnNoRecordsMoveDashboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent newintent = new Intent(mContext, UserDashboard.class);
                // NO_HISTORY keeps the dashboard off the back stack once the user leaves it, and
                // CLEAR_TOP clears any activities above an existing dashboard in the task.
                newintent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                newintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(newintent);
                finish();
            }
        });
    }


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
        listDatabooking=new ArrayList<>();
        // Locally stored bookings are loaded with arguments 8 and 0 into listDatabooking,
        // separately from the remote fetch.
        listDatabooking = bookingLocalDao.getAllBooking(8,0);
        // The editor is kept in a field because refreshBookingFromServer writes DriverId into this
        // same "LocationId" file, so init must run before it.
        myPrefs = getSharedPreferences("LocationId", MODE_PRIVATE );
        locationid = myPrefs.getString("LocId", "");
        editor = myPrefs.edit();
        // A null or empty LocId becomes "0", so the service always receives a value; for example,
        // an unset preference reads "" and is sent as "0".
        if(locationid!=null) {
            if (!TextUtils.isEmpty(locationid)) {
            } else {
                locationid = "0";
            }
        }
        else
        {
            locationid = "0";
        }

        refreshBookingFromServer();
    }

    private void refreshBookingFromServer() {
        try
        {
            String[] params = new String[3];
            params[0] = "sendLatLng";
            UserLocalDAO loadDriverinfo = new UserLocalDAO(mContext);
            DriverProfileModel driverProfileModel = new DriverProfileModel();
            driverProfileModel = loadDriverinfo.getUserInfo();
            driverId = driverProfileModel.getDriverID();
            // commit writes the driver id synchronously before the request starts.
            editor.putString("DriverId", driverId).commit();
            params[1] = driverProfileModel.getDriverID();
            // When offline, the no-records panel is shown instead of starting a request. Any
            // exception while loading the profile leads to the same panel through the catch below.
            if (Utils.isNetworkAvailable(mContext))
            {
                bookingTask = new ExpendedNumberOfBooking.GetBookingTask();
                bookingTask.execute(params);
            }
            else
            {
                lnrBooking.setVisibility(View.GONE);
                lnrNoRecordsFound.setVisibility(View.VISIBLE);
                lnrLoading.setVisibility(View.GONE);
            }
        }catch(Exception e)
        {
            e.printStackTrace();
            lnrBooking.setVisibility(View.GONE);
            lnrNoRecordsFound.setVisibility(View.VISIBLE);
            lnrLoading.setVisibility(View.GONE);
        }

    }

    private class GetBookingTask extends AsyncTask<String, Void, ArrayList<BookingDataModel>>
    {
        @Override
        protected void onPreExecute() {
            // A dialog still up from an earlier load (refresh tapped meanwhile) is cancelled first.
            if (progressDialog != null) progressDialog.cancel();
            progressDialog = new DelayedProgressDialog();
            progressDialog.setCancelable(false);
            if (progressDialog != null)
            {
                progressDialog.show(getFragmentManager(), getResources().getString(R.string.app_name));
            }
        }

        @Override
        protected ArrayList<BookingDataModel> doInBackground(String... strings)
        {
            try
            {
                ExpendableServices expendableServices = new ExpendableServices();
                // Request type "2" is sent with the org id from preferences, the locationid chosen
                // in init and the driverId set in refreshBookingFromServer.
                responce = expendableServices.getExpendedNoOfBooking(Utils.domainServiceName(mContext),"2",String.valueOf(Utils.orgIdSharedPreferences(ExpendedNumberOfBooking.this)),locationid,driverId);
            } catch (Exception e) {
                e.printStackTrace();
                responce = null;
            }
            return responce;
        }

        @Override
        protected void onPostExecute(final ArrayList<BookingDataModel> bookingData) {
            if (progressDialog != null) {
                progressDialog.cancel();
                progressDialog = null;
            }
            // listData is replaced before the null check, so a null result also sets it to null
            // and onResume then skips rebinding.
            listData = bookingData;
            if (bookingData!=null)
            {

                // The first element carries the status for the whole response, so at least one
                // element is needed. Status 0 puts its message into the empty-state text and shows
                // the no-records panel; any other status shows the list panel.
                if(bookingData.get(0).getStatus()==0)
                {
                    String message = bookingData.get(0).getMessage();
                    txtEmptyHistory.setText(message);
                    lnrBooking.setVisibility(View.GONE);
                    lnrNoRecordsFound.setVisibility(View.VISIBLE);
                    lnrLoading.setVisibility(View.GONE);

                }
                else
                {
                    txtEmptyHistory.setText("");
                    lnrBooking.setVisibility(View.VISIBLE);
                    lnrNoRecordsFound.setVisibility(View.GONE);
                    lnrLoading.setVisibility(View.GONE);
                }
                // The adapter is rebuilt in both status cases, so in the status 0 case the hidden
                // list still holds the response.
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                adapter = new ExpendedNumberCustomRow(mContext, R.layout.expected_booking_custom_list, bookingData);
                listBooking.setAdapter(adapter);
            }else
            {
                // A failed load shows the no-records panel; refresh tries again.
                lnrBooking.setVisibility(View.GONE);
                lnrNoRecordsFound.setVisibility(View.VISIBLE);
                lnrLoading.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (listData != null) {
            // onResume also runs right after onCreate, binding the still-empty listData. It uses
            // the custom_list_numberboking row layout, not the layout used in onPostExecute.
            adapter = new ExpendedNumberCustomRow(mContext, R.layout.custom_list_numberboking, listData);
            listBooking.setAdapter(adapter);
        }
    }

    @Override
    public void onBackPressed() {
        Intent i = new Intent(ExpendedNumberOfBooking.this, UserDashboard.class);
        startActivity(i);
        finish();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        MenuItem item = menu.findItem(R.id.menu_refresh);
        Drawable drawable = item.getIcon();
        if(drawable != null)
        {
            // mutate gives this icon its own drawable state, so the colour filter does not tint
            // other uses of the same icon resource.
            drawable.mutate();
            drawable.setColorFilter(Color.parseColor(textcolor), PorterDuff.Mode.SRC_ATOP);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home)
        {
            // Up behaves like back: it starts UserDashboard and finishes this screen.
            Intent i = new Intent(ExpendedNumberOfBooking.this, UserDashboard.class);
            startActivity(i);
            finish();
            return true;
        }
        else if (id == R.id.menu_refresh)
        {
            // Refresh reruns init, which re-reads the location preference and starts a new fetch
            // with a new progress dialog.
            init();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
