/*
 * Lists a driver's open bookings fetched from the server, and lets the driver pick one or go back
 * to the dashboard. onCreate styles the action bar, finds the views and calls init, which opens
 * the "LocationId" preferences and starts a fetch for the driver id kept in the local user store.
 * GetBookingTask loads the list in the background. Its result replaces listData, switches between
 * the list and no-records panels, and rebinds the adapter. A tap stores the booking's location id
 * and opens ExpendedNumberOfBooking, and the back paths all go to UserDashboard.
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

import com.milerex.bgloc.daltavelDataAccess.UserLocalDAO;
import com.milerex.bgloc.daltavelModels.BookingDataModel;
import com.milerex.bgloc.daltavelModels.DriverProfileModel;
import com.milerex.bgloc.daltavelUtils.Utils;
import com.milerex.bgloc.daltavelUtils.ccrSettings;
import com.pixplicity.easyprefs.library.Prefs;
import com.daltavel.citytaxisoftware.ActionServices.ExpendableServices;
import com.daltavel.citytaxisoftware.R;
import com.daltavel.citytaxisoftware.Utils.DelayedProgressDialog;
import com.daltavel.citytaxisoftware.widget.BaseAdapterClass;

import java.util.ArrayList;

public class ExpectedBook extends AppCompatActivity {

    private GetBookingTask bookingTask;
    private BookingDataModel item;
    private BaseAdapterClass adapter;

    private Context mContext;
    private Button btnNoRecordsMoveDashboard;
    private LinearLayout lnrBooking, lnrLoading, lnrNoRecordsFound;
    private TextView txtEmptyHistory;
    private ListView listBooking;
    /**
     * Starts empty in onCreate and is replaced by each fetch result, which may be null. Item
     * clicks index into it by list position.
     */
    private ArrayList<BookingDataModel> listData;
    private DelayedProgressDialog progressDialog;
    /**
     * Preferences file "LocationId". Its editor must exist before any item click, so init has to
     * run first.
     */
    private SharedPreferences myPref;
    private SharedPreferences.Editor edit;
    /**
     * Set in refreshBookingFromServer and read by the background task, so the two must run in that
     * order.
     */
    private String driverId;
    private SharedPreferences myPrefs;
    private SharedPreferences.Editor editor;
    String orgId;
    String textcolor;
    Drawable upArrow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.expected_booking);
        mContext = this;
        // Writes 9 under "CurrentActivityNo" in Prefs on each create.
        Prefs.putInt("CurrentActivityNo", 9);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        textcolor = getString(R.string.headertextcolor);
        getSupportActionBar().setTitle(fromHtml("<font color=" + textcolor + ">Open Booking</font>"));


        // On API 21 and above, the drawable is loaded with the activity theme; older versions go
        // through AppCompatResources.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            upArrow = getResources().getDrawable(R.drawable.ic_leftarrow, getTheme());
        } else {
            upArrow = AppCompatResources.getDrawable(this, R.drawable.ic_leftarrow);
        }

        // Color.parseColor throws IllegalArgumentException if headertextcolor is not a colour
        // string, which would end onCreate.
        upArrow.setColorFilter(Color.parseColor(textcolor), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.drawer_color)));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        lnrBooking = (LinearLayout) findViewById(R.id.lnrBooking);
        listBooking = (ListView) findViewById(R.id.list_booking);
        lnrNoRecordsFound = (LinearLayout) findViewById(R.id.lnrNoRecordsFound);
        lnrLoading = (LinearLayout) findViewById(R.id.lnrLoading);
        btnNoRecordsMoveDashboard = (Button) findViewById(R.id.btnNoRecordsMoveDashboard);
        txtEmptyHistory = (TextView) findViewById(R.id.txtemptybooking);
        listData = new ArrayList<BookingDataModel>();
        // Starts the first fetch before the click listeners below are set.
        init();

        orgId = String.valueOf(ccrSettings.ORG_ID);

        listBooking.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                try {
                    Intent intent = new Intent(ExpectedBook.this, ExpendedNumberOfBooking.class);
                    intent.putExtra("Pos", pos);
                    String locationId = listData.get(pos).getLocationId();
                    // commit() writes synchronously, so "LocId" is stored before the next activity
                    // starts. "Pos" is the row index in this screen's list.
                    edit.putString("LocId", locationId).commit();
                    startActivity(intent);
                    finish();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        btnNoRecordsMoveDashboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, UserDashboard.class);
                // NO_HISTORY keeps the dashboard off the back stack once it is left. CLEAR_TOP
                // brings an existing dashboard instance forward and removes the activities above
                // it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
    }

    public static Spanned fromHtml(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(html);
        }
    }


    /**
     * Runs again on every refresh, reopening the preferences and starting a new fetch.
     */
    private void init() {
        myPref = getSharedPreferences("LocationId", Context.MODE_PRIVATE);
        edit = myPref.edit();
        refreshBookingFromServer();
    }

    /**
     * Written by the background thread; null when the call throws.
     */
    ArrayList<BookingDataModel> responce = null;

    /**
     * The id is written into dataArray, but doInBackground reads the driverId field and never uses
     * its arguments.
     */
    private void refreshBookingFromServer() {
        String[] dataArray = {"sendLatLng", null, null};
        UserLocalDAO udao=new UserLocalDAO(mContext);
        DriverProfileModel result=new DriverProfileModel();

            result = udao.getUserInfo();
              driverId= result.getDriverID();
        dataArray[1]=result.getDriverID();
        // When offline, the no-records panel shows the message and no task is started.
        if (Utils.isNetworkAvailable(mContext)) {
            bookingTask = new GetBookingTask();
            bookingTask.execute(dataArray);
        } else {
            lnrBooking.setVisibility(View.GONE);
            lnrNoRecordsFound.setVisibility(View.VISIBLE);
            lnrLoading.setVisibility(View.GONE);
            txtEmptyHistory.setText("No Internet connection available.");
        }

    }
    /**
     * Rebinds the adapter to whatever listData holds at each resume. On the first resume, that is
     * usually still the empty list from onCreate.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {

                if (listData != null) {
                    adapter = new BaseAdapterClass(mContext, R.layout.expected_booking_custom_list, listData);
                    listBooking.setAdapter(adapter);
                }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public void onBackPressed() {
        // Back always opens a fresh dashboard and finishes this screen, rather than returning to
        // whatever came before it.
        Intent intent = new Intent(this, UserDashboard.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        // mutate() gives this icon its own drawable state, so the tint does not change other users
        // of the same resource.
        MenuItem item = menu.findItem(R.id.menu_refresh);
        Drawable icon = item.getIcon();
        if (icon != null) {
            icon.mutate();
            icon.setColorFilter(Color.parseColor(textcolor), PorterDuff.Mode.SRC_ATOP);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Refresh repeats init, which starts a new fetch and shows a new progress dialog.
        if (id == R.id.menu_refresh) {
            init();
            return true;
        }

        if (id == android.R.id.home) {
            Intent intent = new Intent(this, UserDashboard.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
            finish();
            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    private class GetBookingTask extends AsyncTask<String, Void, ArrayList<BookingDataModel>> {
        @Override
        protected void onPreExecute() {
            // Each run builds a new non-cancelable dialog that blocks the screen until
            // onPostExecute cancels it; one still up from an earlier run is cancelled first.
            if (progressDialog != null) progressDialog.cancel();
            progressDialog = new DelayedProgressDialog();
            progressDialog.setCancelable(false);
            if (progressDialog != null)
                progressDialog.show(getFragmentManager(), getResources().getString(R.string.app_name));

        }

        @Override
        protected ArrayList<BookingDataModel> doInBackground(String... data) {

            try {
                ExpendableServices expendableServices = new ExpendableServices();
                // The org id comes from Utils.orgIdSharedPreferences, and the ORG_ID value copied
                // into orgId is not used here.
                responce = expendableServices.getExpendedBookingList(Utils.domainServiceName(mContext), "1", String.valueOf(Utils.orgIdSharedPreferences(mContext)), driverId);
            } catch (Exception ex) {
                ex.printStackTrace();
                responce = null;
            }
            return responce;
        }

        @Override
        protected void onPostExecute(ArrayList<BookingDataModel> result) {
            if (progressDialog != null) {
                progressDialog.cancel();
                progressDialog = null;
            }
            // listData is replaced before the null check, so a null result also leaves it null for
            // later clicks and resumes.
            listData=result;

            if (result != null) {
                // Only the first element's status is checked. A status of 0 means the list holds a
                // server message rather than bookings, and that message is shown in the empty
                // panel.
                if(result.get(0).getStatus()==0){
                    txtEmptyHistory.setText(result.get(0).getMessage());
                    lnrNoRecordsFound.setVisibility(View.VISIBLE);
                    lnrBooking.setVisibility(View.GONE);
                    lnrLoading.setVisibility(View.GONE);
                }else {
                    txtEmptyHistory.setText("");
                    lnrBooking.setVisibility(View.VISIBLE);
                    lnrNoRecordsFound.setVisibility(View.GONE);
                    lnrLoading.setVisibility(View.GONE);
                }
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // A new adapter over the result replaces the old one, after the old one has been
                // notified.
                adapter = new BaseAdapterClass(mContext, R.layout.expected_booking_custom_list, result);
                listBooking.setAdapter(adapter);
            }  else {
                // A failed fetch shows the no-records panel; refresh tries again.
                lnrBooking.setVisibility(View.GONE);
                lnrNoRecordsFound.setVisibility(View.VISIBLE);
                lnrLoading.setVisibility(View.GONE);

            }


        }
    }
}
