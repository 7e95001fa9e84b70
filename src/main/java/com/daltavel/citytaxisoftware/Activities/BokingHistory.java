/*
 * Shows the driver's booking history as a list, fed from the local booking store and refreshed
 * from the remote booking service. onCreate builds the action bar and the Drive client, then calls
 * init, which decides between three paths. If a booking is still pending sync and the network is
 * up, it hands that booking to UserDashboard and leaves. Otherwise it shows the cached list or an
 * empty panel, then starts GetBookingHistoryTask when online. The task replaces the cached rows
 * with the server's list and rebinds the adapter; listDatabooking is the shared list that the
 * adapter, the item click handler and onResume all read.
 */
package com.daltavel.citytaxisoftware.Activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.milerex.bgloc.daltavelDataAccess.BookingLocalDao;
import com.milerex.bgloc.daltavelDataAccess.BookingRemoteDAO;
import com.milerex.bgloc.daltavelDataAccess.UserLocalDAO;
import com.milerex.bgloc.daltavelModels.BookingDataModel;
import com.milerex.bgloc.daltavelModels.DriverProfileModel;
import com.milerex.bgloc.daltavelModels.ResultModel;
import com.milerex.bgloc.daltavelUtils.Utils;
import com.pixplicity.easyprefs.library.Prefs;
import com.daltavel.citytaxisoftware.R;
import com.daltavel.citytaxisoftware.Utils.DelayedProgressDialog;
import com.daltavel.citytaxisoftware.widget.CustomAdapterHistory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONArray;

public class BokingHistory extends AppCompatActivity {
    /**
     * Holds the most recently started history download; init replaces it on every refresh without
     * cancelling the earlier one.
     */
    private GetBookingHistoryTask bookingHistoryTask;
    private ListView listBookingHistory;
    /**
     * Rows currently on screen; a list position from the item click handler indexes into this
     * list, so it must stay the list the adapter was built from.
     */
    private ArrayList<BookingDataModel> listDatabooking;
    private CustomAdapterHistory adapter;
    private TextView txtEmptyHistory;
    private Context mContext;
    private SharedPreferences myPrefs;
    private SharedPreferences.Editor editor;
    private SharedPreferences globalStatus;
    private SharedPreferences.Editor globalEditor;
    private SharedPreferences broadCastPref;
    private SharedPreferences.Editor editorIns;
    private DelayedProgressDialog progressDialog;
    /**
     * Written by doInBackground and returned from it; null after a failed call.
     */
    ArrayList<BookingDataModel> responce = null;
    String[] param = new String[1];
    private Double totalNightKM = 0.0;
    private Double totalDayKM = 0.0;
    String parsedDistance = "0.0";
    Double totalLongDistanceDayKm = 0.0;
    Double totalLongDistanceNightKm = 0.0;
    private LinearLayout lnrNoRecordsFound;
    private LinearLayout lnrLoading;

    GoogleCredential serviceCredential;

    Drive mService;
    int driveApiFlag = 0;
    String status = "1";
    String regId = "";
    String msg = "";
    String url;

    Map<String, String> appsUpdateRequest;
    int bookid;
    private Button btnNoRecordsMoveDashboard;

    Drawable upArrow;
    String textcolor;

    String ParentGSID;
    String MobileNo;
    String GoogleSignatureId,AadharNo,AadharImageId,PanCardNo,PanCardImageId,GSTINNo,GSTINImageId,DlNo,DlNoImageId;
    String PNR;

    String signature;
    Bitmap signatureBitmap;
    Bitmap myBitmap;


    ResultModel result;
    BookingDataModel bdm;

    JSONArray jsonLocations1;
    String driverId;

    String orgId;

    String GoogleBookingFolderIds;

    String bookingId;

    /**
     * Order matters here: textcolor must be read before the title and the arrow are tinted. The
     * views must be bound before init, because init sets their visibility and adapter right away.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bookinghistory);
        mContext = this;
        // Stores 7 under the shared "CurrentActivityNo" key as soon as this screen is created.
        Prefs.putInt("CurrentActivityNo", 7);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        textcolor = this.getString(R.string.headertextcolor);

        // The header colour string goes straight into a font tag. The same string is given to
        // Color.parseColor below and in onCreateOptionsMenu, which throws IllegalArgumentException
        // if it is not a colour that method accepts.
        getSupportActionBar().setTitle(fromHtml("<font color=" + textcolor + ">Booking Hanger</font>"));

        validateDrive();

        // Loads the back arrow with the theme-aware getDrawable on API 21 and above, and through
        // AppCompatResources on older versions.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            upArrow = getResources().getDrawable(R.drawable.ic_leftarrow, getTheme());

        } else {

            upArrow = androidx.appcompat.content.res.AppCompatResources.getDrawable(this, R.drawable.ic_leftarrow);
        }

        upArrow.setColorFilter(Color.parseColor(textcolor), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        DriverProfileModel driverProfileModel = new DriverProfileModel();

        /* Get Driver Id from LocalDB */
        UserLocalDAO userDAO = new UserLocalDAO(mContext);
        // The driver id and organisation id are read once here from the local user record and
        // shared preferences.
        DriverProfileModel driverProfile = userDAO.getUserInfo();
        driverId = driverProfile.getDriverID();

        orgId = String.valueOf(Utils.orgIdSharedPreferences(this));

        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.banner);
        BitmapDrawable bd = new BitmapDrawable(bm);
        bd.setTileModeX(Shader.TileMode.REPEAT);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.drawer_color)));

        listBookingHistory = (ListView) findViewById(R.id.list_booking_history);
        txtEmptyHistory = (TextView) findViewById(R.id.txtemptybooking);
        lnrNoRecordsFound = (LinearLayout) findViewById(R.id.lnrNoRecordsFound);
        lnrLoading = (LinearLayout) findViewById(R.id.lnrLoading);
        btnNoRecordsMoveDashboard = (Button) findViewById(R.id.btnNoRecordsMoveDashboard);

        init();
        // Tapping a row opens BookingDetailPage on that row's booking ("ViewBookingId", with the
        // model as the "FILE" extra and "His" set), then closes this screen.
        listBookingHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int listPosition, long arg3) {
                try {
                    Intent intent = new Intent(BokingHistory.this, BookingDetailPage.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    // setFlags replaces the flags set on the line above, so the detail page starts
                    // as a new task with the existing task cleared.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    BookingDataModel Bdm = new BookingDataModel();
                    // If listDatabooking is null, the detail page gets only the "His" extra and no
                    // booking. The page loads the booking by "ViewBookingId".
                    if (listDatabooking != null) {
                        Bdm = listDatabooking.get(listPosition);
                        intent.putExtra("FILE", Bdm);
                        intent.putExtra("ViewBookingId", String.valueOf(Bdm.getBookingId()));
                    }
                    intent.putExtra("His", "his");
                    startActivity(intent);
                    finish();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // The button on the empty panel returns to the dashboard without history and clears any
        // activities above it.
        btnNoRecordsMoveDashboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(mContext, UserDashboard.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });

    }

    /**
     * Converts the coloured title markup, using the FROM_HTML_MODE_LEGACY overload on Android N
     * and later and the single-argument form before that.
     */
    public static Spanned fromHtml(String html) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(html);
        }
    }

    /**
     * Runs from onCreate and again from the refresh menu item, so every branch must set the list
     * and panel visibility itself.
     */
    private void init() {

        BookingLocalDao bookingLocalDao = new BookingLocalDao(mContext);
        listDatabooking = new ArrayList<BookingDataModel>();
        // The value 8 here must match the 8 passed to deletebookingList and to the remote query in
        // GetBookingHistoryTask, or the refresh would clear a different set of rows than it shows.
        listDatabooking = bookingLocalDao.getAllBooking(8, 1);

        ArrayList<Integer> lstbookingId = new ArrayList<Integer>();
        lstbookingId = bookingLocalDao.getPendingSyncBooking();

        // A booking that has not finished syncing takes priority over showing history. For
        // example, if the pending ids are [42, 57] and the device is online, only 42 is sent on
        // and this screen finishes.
        if (lstbookingId.size() > 0) {

            if (Utils.isNetworkAvailable(mContext)) {
                bookid = lstbookingId.get(0);
                Toast.makeText(getApplicationContext(), "Closing Previous Booking. Please wait..", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(mContext, UserDashboard.class);
                // The id is passed as a string, and "HistoryPNR" is always empty from this path.
                intent.putExtra("HistoryBookingId", "" + bookid);
                intent.putExtra("HistoryPNR", "");
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            } else {
                Toast.makeText(getApplicationContext(), "No Internet connection.", Toast.LENGTH_LONG).show();
                if (listDatabooking != null) {

                    if (listDatabooking.size() > 0) {
                        adapter = new CustomAdapterHistory(mContext, listDatabooking);

                        listBookingHistory.setAdapter(adapter);
                        adapter.notifyDataSetChanged();

                        listBookingHistory.setVisibility(View.VISIBLE);
                        lnrNoRecordsFound.setVisibility(View.GONE);
                        lnrLoading.setVisibility(View.GONE);
                    } else {
                        // An empty or missing history stores 11 as "Status" in the "GlobalStatus"
                        // preferences, using a synchronous commit. The no-records panel then
                        // replaces the list.
                        globalStatus = getSharedPreferences("GlobalStatus", MODE_PRIVATE);
                        globalStatus.edit().putInt("Status", 11).commit();

                        listBookingHistory.setVisibility(View.GONE);
                        lnrNoRecordsFound.setVisibility(View.VISIBLE);
                        lnrLoading.setVisibility(View.GONE);
                    }
                } else {
                    globalStatus = getSharedPreferences("GlobalStatus", MODE_PRIVATE);
                    globalStatus.edit().putInt("Status", 11).commit();

                    listBookingHistory.setVisibility(View.GONE);
                    lnrNoRecordsFound.setVisibility(View.VISIBLE);
                    lnrLoading.setVisibility(View.GONE);
                }

                // The task reads only index 1. Index 1 stays null when no local driver profile
                // exists, and index 2 is never set.
                String[] historyParam = new String[3];
                historyParam[0] = "sendLatLng";


                UserLocalDAO userLocalDAO = new UserLocalDAO(mContext);
                DriverProfileModel driverProfileData = new DriverProfileModel();
                driverProfileData = userLocalDAO.getUserInfo();

                if (driverProfileData != null) {
                    historyParam[1] = driverProfileData.getDriverID();
                }

                // The network is checked again before any download starts.
                if (Utils.isNetworkAvailable(mContext)) {
                    bookingHistoryTask = new GetBookingHistoryTask();
                    bookingHistoryTask.execute(historyParam);
                }

            }

        } else {

            // The path with no pending sync: show the cache first, then refresh it from the server
            // when online.
            if (listDatabooking != null) {

                if (listDatabooking.size() > 0) {
                    adapter = new CustomAdapterHistory(mContext, listDatabooking);
                    listBookingHistory.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    listBookingHistory.setVisibility(View.VISIBLE);
                    lnrNoRecordsFound.setVisibility(View.GONE);
                    lnrLoading.setVisibility(View.GONE);
                } else {
                    globalStatus = getSharedPreferences("GlobalStatus", MODE_PRIVATE);
                    globalStatus.edit().putInt("Status", 11).commit();

                    listBookingHistory.setVisibility(View.GONE);
                    lnrNoRecordsFound.setVisibility(View.VISIBLE);
                    lnrLoading.setVisibility(View.GONE);
                }
            } else {
                globalStatus = getSharedPreferences("GlobalStatus", MODE_PRIVATE);
                globalStatus.edit().putInt("Status", 11).commit();

                listBookingHistory.setVisibility(View.GONE);
                lnrNoRecordsFound.setVisibility(View.VISIBLE);
                lnrLoading.setVisibility(View.GONE);
            }

            String[] historyParam = new String[3];
            historyParam[0] = "sendLatLng";


            UserLocalDAO userLocalDAO = new UserLocalDAO(mContext);
            DriverProfileModel driverProfileData = new DriverProfileModel();
            driverProfileData = userLocalDAO.getUserInfo();

            if (driverProfileData != null) {
                historyParam[1] = driverProfileData.getDriverID();
            }

            if (Utils.isNetworkAvailable(mContext)) {
                bookingHistoryTask = new GetBookingHistoryTask();
                bookingHistoryTask.execute(historyParam);
            }
        }
    }

    /**
     * Builds a Drive client whose credential comes from the fleetstanddrive raw resource, scoped
     * to drive.file. If reading the credential throws IOException, only a stack trace is printed
     * and the builder still runs with whatever serviceCredential holds.
     */
    private void validateDrive() {

        InputStream in = getResources().openRawResource(R.raw.fleetstanddrive);

        try {
            NetHttpTransport netHttpTransport = new NetHttpTransport();
            JacksonFactory jacksonFactory = new JacksonFactory();
            serviceCredential = GoogleCredential.fromStream(in)
                    .createScoped(Arrays.asList(new String[]{"https://www.googleapis.com/auth/drive.file"}));
        } catch (IOException e) {
            e.printStackTrace();
        }

        HttpTransport transport = AndroidHttp.newCompatibleTransport();
        JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
        mService = new com.google.api.services.drive.Drive.Builder(
                transport, jsonFactory, serviceCredential)
                .setApplicationName("Drive API Android Quickstart")
                .build();
    }

    /**
     * Rebinds a fresh adapter on every resume, so the list reflects listDatabooking as it was last
     * replaced by init or the task.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (listDatabooking != null) {
            adapter = new CustomAdapterHistory(mContext, listDatabooking);

            listBookingHistory.setAdapter(adapter);
        }


    }

    /**
     * Back always opens the dashboard and closes this screen, rather than returning to whatever
     * was below it.
     */
    @Override
    public void onBackPressed() {
        Intent InfoIntent = new Intent(this, UserDashboard.class);
        startActivity(InfoIntent);
        this.finish();
    }

    /**
     * Downloads the booking list for one driver and replaces the local cache with it. Callers pass
     * a String array whose index 1 is the driver id.
     */
    private class GetBookingHistoryTask extends AsyncTask<String, Void, ArrayList<BookingDataModel>> {

        @Override
        protected void onPreExecute() {
            // A non-cancelable progress dialog is shown through the fragment manager, with the app
            // name as its tag, until onPostExecute cancels it. One still up from an earlier run
            // is cancelled first.
            if (progressDialog != null) progressDialog.cancel();
            progressDialog = new DelayedProgressDialog();
            progressDialog.setCancelable(false);

            if (progressDialog != null) {
                progressDialog.show(getFragmentManager(), getResources().getString(R.string.app_name));
            }
        }

        @Override
        protected ArrayList<BookingDataModel> doInBackground(String... params) {

            try {
                String usertoken = "1";
                // This local driverId hides the activity field of the same name. The id always
                // comes from the task parameters.
                String driverId = params[1];                        //DriverId;

                BookingRemoteDAO bookingRemoteDAO = new BookingRemoteDAO();
                // The service is called with the fixed token "1", the saved organisation id and
                // the driver id; the "8" selects the same booking group that the local store reads
                // and deletes.
                responce = bookingRemoteDAO.getBookingList(Utils.domainServiceName(mContext), usertoken, String.valueOf(Utils.orgIdSharedPreferences(mContext)), "0", driverId, "", "", "8", "0");

            } catch (Exception e) {
                e.printStackTrace();
                responce = null;

            }
            return responce;

        }

        @Override
        protected void onPostExecute(ArrayList<BookingDataModel> result) {

            // The dialog is cancelled and cleared first, so it closes on both the success and the
            // null paths.
            if (progressDialog != null) {
                progressDialog.cancel();
                progressDialog = null;
            }

            if (result != null) {

                if (result.get(0) != null) {

                    // The server marks "no bookings" with a first entry whose booking id is 0,
                    // which switches the screen to the no-records panel. The list is still saved
                    // and rebound below.
                    if (result.get(0).getBookingId() == 0) {
                        listBookingHistory.setVisibility(View.GONE);
                        lnrNoRecordsFound.setVisibility(View.VISIBLE);
                        lnrLoading.setVisibility(View.GONE);
                    }
                }
                BookingLocalDao bookingLocalDao = new BookingLocalDao(mContext);
                // Delete, save, then re-read: the old group-8 rows are removed before the server
                // list is stored. listDatabooking is then loaded back from the database rather
                // than taken from result directly.
                bookingLocalDao.deletebookingList(8);

                bookingLocalDao = new BookingLocalDao(mContext);
                bookingLocalDao.saveBooking(result);

                bookingLocalDao = new BookingLocalDao(mContext);
                listDatabooking = bookingLocalDao.getAllBooking(8, 1);


                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                // A new adapter is built over the re-read list, because the old adapter still
                // points at the previous list object. Rows to show bring the list back in place of
                // the no-records panel.
                if (listDatabooking != null) {
                    adapter = new CustomAdapterHistory(mContext, listDatabooking);
                    listBookingHistory.setAdapter(adapter);
                    if (listDatabooking.size() > 0) {
                        listBookingHistory.setVisibility(View.VISIBLE);
                        lnrNoRecordsFound.setVisibility(View.GONE);
                    }
                }

            } else {

                // On a null result the cached list stays in place and a short notice is shown.
                if (listDatabooking != null) {
                    adapter = new CustomAdapterHistory(mContext, listDatabooking);
                }

                // If listDatabooking is null, this binds whatever adapter existed before, which
                // may be null.
                listBookingHistory.setAdapter(adapter);
                Toast.makeText(mContext, "No any booking allocated", 1000).show();
            }

        }

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        // The refresh icon is mutated before tinting so the header colour filter applies only to
        // this menu's copy of the drawable.
        Drawable d = menu.findItem(R.id.menu_refresh).getIcon();
        if (d != null) {
            d.mutate();
            d.setColorFilter(Color.parseColor(textcolor), PorterDuff.Mode.SRC_ATOP);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Refresh re-runs the full init decision, including the pending-sync redirect, rather
            // than only restarting the download.
            case R.id.menu_refresh:
                init();
                return true;
            case android.R.id.home:
                // Up navigation starts the dashboard without history and finishes this screen;
                // unlike the empty-panel button, it does not add CLEAR_TOP.
                Intent intent = new Intent(this, UserDashboard.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(intent);
                finish();
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
