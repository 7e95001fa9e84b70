/*
 * Shows the signed-in driver's booking list, filling it from the local booking store and replacing
 * that store with a fresh server fetch when the device is online. onCreate styles the action bar,
 * sends the user to SplashScreen when no driver id is stored, then calls init. init loads the
 * stored rows and either hands a running booking that still has to be closed to UserDashboard,
 * binds the stored rows offline, or starts GetBookingTask. The task saves the fetched rows,
 * rebinds the list and, when the launching intent names a booking, jumps straight to
 * BookingDetailPage. listData, adapter and progressDialog are shared between init, the task and
 * BindListDataOfflineOrOnline.
 */
package com.daltavel.citytaxisoftware.Activities;

import android.app.NotificationManager;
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
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

import com.milerex.bgloc.daltavelDataAccess.BookingLocalDao;
import com.milerex.bgloc.daltavelDataAccess.BookingRemoteDAO;
import com.milerex.bgloc.daltavelModels.BookingDataModel;
import com.milerex.bgloc.daltavelUtils.Utils;
import com.pixplicity.easyprefs.library.Prefs;
import com.daltavel.citytaxisoftware.R;
import com.daltavel.citytaxisoftware.Utils.DelayedProgressDialog;
import com.daltavel.citytaxisoftware.widget.CustomAdapter;

import java.util.ArrayList;

/**
 * Screens reached from here are started with the current activity finished, so navigation never
 * stacks a second copy of this list.
 */
public class Booking extends AppCompatActivity {

    private ListView listBooking;
    /**
     * Rows behind the current adapter; the item click handler indexes into it by list position, so
     * it must be swapped together with the adapter.
     */
    private ArrayList<BookingDataModel> listData;
    private CustomAdapter adapter;
    private Context mContext;
    private GetBookingTask bookingTask;
    private SharedPreferences myPrefs;
    private SharedPreferences.Editor editor;
    private NotificationManager mNotificationManager;
    /**
     * Created in onPreExecute and cleared in onPause or onPostExecute; null means no dialog is
     * showing.
     */
    private DelayedProgressDialog progressDialog = null;
    private LinearLayout lnrNoRecordsFound;
    private LinearLayout lnrLoading;
    private Button btnNoRecordsMoveDashboard;
    private TextView txtEmptyHistory;
    Drawable upArrow;
    /**
     * Set on the background thread by doInBackground and returned to onPostExecute; null when the
     * fetch throws.
     */
    ArrayList<BookingDataModel> response = null;
    String singleBookingId;
    int bookid;
    String broadBookingId;
    ArrayList<BookingDataModel> responceBG;

    /**
     * Used both inside an HTML font tag and in Color.parseColor, so the string resource must be in
     * a form parseColor accepts, such as a hex colour.
     */
    String textcolor="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.booking);

        mContext = this;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        textcolor = getString(R.string.headertextcolor);
        // The title is an HTML span so the header colour applies without a custom title view.
        getSupportActionBar().setTitle(fromHtml("<font color=" + textcolor + ">Booking List</font>"));
        mNotificationManager = (NotificationManager) this.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);



        // Records this screen as number 5 under CurrentActivityNo; nothing in this class reads it
        // back.
        Prefs.putInt("CurrentActivityNo", 5);
        int driverId = Prefs.getInt("DriverId",0);

        // Prefs returns 0 when no DriverId is stored, which sends the user to SplashScreen; finish
        // only schedules the close, so onCreate returns there and init does not run.
        if (driverId == 0) {
            Intent intent = new Intent(this
                    .getApplicationContext(), SplashScreen.class);

            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            this.startActivity(intent);
            this.finish();
            return;

        }

        // back button arrow
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The themed getDrawable overload exists only from Lollipop; older versions load the
            // arrow through AppCompatResources.
            upArrow = getResources().getDrawable(R.drawable.ic_leftarrow, getTheme());
        } else {
            upArrow = AppCompatResources.getDrawable(this, R.drawable.ic_leftarrow);
        }

        // SRC_ATOP paints the header colour over only the arrow's opaque pixels, keeping its
        // shape.
        upArrow.setColorFilter(Color.parseColor(textcolor), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.banner);
        BitmapDrawable bitmapDrawable = new BitmapDrawable(bmp);
        bitmapDrawable.setTileModeX(Shader.TileMode.REPEAT);
        // The action bar gets a solid drawer_color background.
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.drawer_color)));
        // The screen stays on while this list is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        init();

    }

    // for decode html string
    public static Spanned fromHtml(String html) {
        // From Android N the one-argument Html.fromHtml is deprecated; FROM_HTML_MODE_LEGACY keeps
        // the older parsing so both branches give the same span.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(html);
        }
    }

    private void init() {

        listBooking = (ListView) findViewById(R.id.list_booking);
        lnrNoRecordsFound = (LinearLayout) findViewById(R.id.lnrNoRecordsFound);
        lnrLoading = (LinearLayout) findViewById(R.id.lnrLoading);
        btnNoRecordsMoveDashboard = (Button) findViewById(R.id.btnNoRecordsMoveDashboard);
        txtEmptyHistory = (TextView) findViewById(R.id.txtemptybooking);


        // The stored bookings are loaded first, so an offline bind or a failed fetch still has
        // rows to show.
        BookingLocalDao dao = new BookingLocalDao(mContext);
        listData = new ArrayList<BookingDataModel>();
        listData = dao.getAllBooking(1, 0);


        Integer isOnline=0;

        // Decision tree: with RunningBookingId 57, RunningBookingStatus 4 and
        // RunningBookingClosePage 3, control goes to UserDashboard with the id and PNR; any other
        // status or close page falls through to the same offline-or-fetch choice as when no
        // booking is running.
        int getRunningbooking= Prefs.getInt("RunningBookingId", 0);
        //Close running closed booking while needed
        if(getRunningbooking >0) {
            int runningBookingStatus= Prefs.getInt("RunningBookingStatus", 0);
            if(runningBookingStatus == 4){
                int runningBookingCloseStatus=Prefs.getInt("RunningBookingClosePage", 0);
                if(runningBookingCloseStatus == 3) { //close pending
                    Intent closebookingpage = new Intent(mContext, UserDashboard.class);
                    // Both extras travel as strings; the Prefs defaults turn a missing id into "0"
                    // and a missing PNR into "".
                    closebookingpage.putExtra("CloseBookingId", String.valueOf(Prefs.getInt("RunningBookingId",0)));
                    closebookingpage.putExtra("CloseBookingPNR", String.valueOf(Prefs.getString("RunningBookingPNR","")));

                    closebookingpage.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    closebookingpage.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(closebookingpage);
                    Booking.this.finish();


                    // The toast uses the application context, so it still shows after this
                    // activity has been asked to finish.
                    if (!Utils.isNetworkAvailable(mContext)) {

                        Toast.makeText(getApplicationContext(), "No Internet connection. Previous Booking still need to close.", Toast.LENGTH_LONG).show();

                    } else {

                        Toast.makeText(getApplicationContext(), "Closing Previous Booking. Please wait..(" +  Prefs.getString("RunningBookingPNR","") + ")", Toast.LENGTH_LONG).show();

                    }


                } else {

                    if (!Utils.isNetworkAvailable(mContext)) {

                        // Only the sign of the mode matters to BindListDataOfflineOrOnline, so 2
                        // here behaves the same as the 4, 7 and 8 passed elsewhere.
                        isOnline = 2;

                            BindListDataOfflineOrOnline(isOnline);


                    } else {

                            refreshBookingFromServer();

                    }


                }

            } else {

                if (!Utils.isNetworkAvailable(mContext)) {

                    isOnline = 2;

                        BindListDataOfflineOrOnline(isOnline);

                } else {

                        refreshBookingFromServer();
                }
            }

        } else {

            if (!Utils.isNetworkAvailable(mContext)) {
                isOnline = 2;
                BindListDataOfflineOrOnline(isOnline);

            } else {

                    refreshBookingFromServer();
            }


        }


        // The position maps straight to listData, which matches the adapter's rows; a stale index
        // throws and is caught below, so the click then does nothing.
        listBooking.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int selectedIndex, long id) {
                try {

                    BookingDataModel items = new BookingDataModel();

                    items = listData.get(selectedIndex);
                    if (items != null) {

                        Intent intent = new Intent(getApplicationContext(), BookingDetailPage.class);
                        intent.putExtra("ViewBookingId", String.valueOf(items.getBookingId()));
                        intent.putExtra("ViewRequestMode", "Booking");
                        intent.putExtra("ViewRequestType", "ViewDuty");
                        // A row opened from the list is sent as a ViewDuty request with IsStart
                        // "0", unlike the push path, which passes NewDuty and the intent's own
                        // start flag.
                        intent.putExtra("ViewRequestIsStart", "0");

                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                        startActivity(intent);
                        finish();

                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        });

        btnNoRecordsMoveDashboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // This button sits in the no-records layout and is the way back to the dashboard
                // when the list is empty.
                Intent i = new Intent(mContext, UserDashboard.class);

                i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();
            }
        });
    }


    @Override
    public void onPause() {
        super.onPause();
        // Cancelling here and nulling the field makes onPostExecute skip its own cancel when the
        // task finishes after the screen has left the foreground.
        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    private void refreshBookingFromServer() {
        // The three parameters stay null; doInBackground builds its own request values and ignores
        // them.
        String[] params = new String[3];
        if (Utils.isNetworkAvailable(mContext)) {
            bookingTask = new GetBookingTask(mContext);
            bookingTask.execute(params);
        } else {
            // When connectivity is lost between checks, mode 4 binds whatever listData already
            // holds.
            BindListDataOfflineOrOnline(4);
        }
    }

    private class GetBookingTask extends AsyncTask<String, Void, ArrayList<BookingDataModel>> {

        Context context;

        private GetBookingTask(Context cntx) {
            // Starting an activity from an application context needs FLAG_ACTIVITY_NEW_TASK, which
            // is why the push path below sets it.
            this.context = cntx.getApplicationContext();

        }

        @Override
        protected void onPreExecute() {
            try {
                // A dialog still up from an earlier fetch (refresh tapped meanwhile) is cancelled
                // first.
                if (progressDialog != null) progressDialog.cancel();
                progressDialog = new DelayedProgressDialog();
                // Made non-cancelable both before and after show so the user cannot close the
                // dialog while the fetch runs.
                progressDialog.setCancelable(false);
                progressDialog.show(Booking.this.getFragmentManager(),
                        Booking.this.getResources().getString(R.string.app_name));
                progressDialog.setCancelable(false);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected ArrayList<BookingDataModel> doInBackground(String... name) {

            try {

                BookingRemoteDAO dao = new BookingRemoteDAO();
                // The request is fixed except for the driver id: flag type 1, booking mode 1,
                // integration 0, no booking id or PNR, page 1 and page size 0.
                String domainServiceName = Utils.domainServiceName(mContext);
                String FlagType="1";
                String BookingMode="1";
                String Integrationid="0";
                String DriverId=String.valueOf(Prefs.getInt("DriverId", 0));
                String BookingId="";
                String Pnr="";
                String PageIndex="1";
                String PageSize="0";


                response = dao.getBookingList(domainServiceName, FlagType,BookingMode,Integrationid,DriverId,BookingId,Pnr,PageIndex,PageSize);


            } catch (Exception e) {
                e.printStackTrace();
                response = null;
            }

            // A null return sends onPostExecute to mode 8, which shows the rows loaded from the
            // local store in init.
            return response;

        }

        @Override
        protected void onPostExecute(ArrayList<BookingDataModel> result) {

            try {

                if (progressDialog != null) {

                    progressDialog.cancel();
                    progressDialog = null;
                }

            } catch (Exception e) {
            }

            // An empty but non-null result still clears the local store, so the screen then shows
            // the no-records view.
            if (result != null) {


                listData = result;

                // replace the locally stored bookings with the fetched ones
                BookingLocalDao dao = new BookingLocalDao(mContext);
                // Delete, save, then reread: listData ends up as the stored rows in the same shape
                // the offline path reads, not the raw server list.
                dao.deletebookingList(1);
                dao.saveBooking(result);
                listData = dao.getAllBooking(1, 0);


                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                // A new adapter over the reread list keeps click positions aligned with listData.
                adapter = new CustomAdapter(mContext,listData);
                listBooking.setAdapter(adapter);
                BindListDataOfflineOrOnline(7);

                Intent intent = getIntent();


                // Defaults mean no push booking: empty id, start flag "0" and no notification to
                // cancel.
                String pushModeBookingId = "";
                String pushModeRequestIsStart =  "0";
                int notificationClickId = 0;

                if (intent != null) {
                /*
                 * push mode
                 * */

                    if (intent.getStringExtra("ViewBookingId") != null) {
                        pushModeBookingId = intent.getStringExtra("ViewBookingId");

                    }


                    if (intent.getStringExtra("ViewRequestIsStart") != null) {
                        pushModeRequestIsStart = intent.getStringExtra("ViewRequestIsStart");
                    }


                    try {
                        // getIntExtra returns 0 when the extra is absent, which removeNotification
                        // treats as nothing to cancel.
                        notificationClickId = intent.getIntExtra("ViewNotificationId", 0);
                    } catch (Exception ex) {

                    }
                }


                removeNotification(notificationClickId);

                // An id such as "123" opens that booking as an Auto NewDuty request; "" or "0"
                // keeps the user on the list.
                if (!pushModeBookingId.equalsIgnoreCase("") && !pushModeBookingId.equalsIgnoreCase("0")) {

                    try {

                        Intent singleBookingIntent = new Intent(context, BookingDetailPage.class);
                        singleBookingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        singleBookingIntent.putExtra("ViewBookingId", pushModeBookingId);
                        singleBookingIntent.putExtra("ViewRequestMode", "Auto");
                        singleBookingIntent.putExtra("ViewRequestType", "NewDuty");
                        singleBookingIntent.putExtra("ViewRequestIsStart", pushModeRequestIsStart);

                        singleBookingIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        singleBookingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                        context.startActivity(singleBookingIntent);
                        finish();
                    } catch (Exception e) {
                        // When the detail screen cannot be started, the user is asked to reload
                        // instead of the error being surfaced.
                        Toast.makeText(mContext, "Please reload apps try again.", Toast.LENGTH_LONG).show();
                    }
                }

            } else {

                BindListDataOfflineOrOnline(8);
            }
        }
    }

    /**
     * Only positive ids are cancelled, and any exception from the notification manager is ignored.
     */
    private void removeNotification(int pushModeNotificationId) {
        try {
            if (pushModeNotificationId > 0) {
                if (mNotificationManager != null) {
                    mNotificationManager.cancel(pushModeNotificationId);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * The mode number is not distinguished beyond being positive; it only records which caller
     * asked for the bind.
     */
    public void BindListDataOfflineOrOnline(Integer mode) {

        // Example: onResume passes 0 and nothing changes; init passes 2, which rebinds listData
        // and sets which views are visible.
        if(mode > 0) {

            // A null list and an empty list both end in the no-records view; the offline toast
            // appears only when there is no network.
            if (listData != null) {
                if (listData.size() > 0) {

                    // Each bind builds a new adapter over the current listData rather than
                    // notifying an older one.
                    adapter = new CustomAdapter(mContext, listData);
                    listBooking.setAdapter(adapter);

                    listBooking.setVisibility(View.VISIBLE);
                    lnrLoading.setVisibility(View.GONE);
                    lnrNoRecordsFound.setVisibility(View.GONE);


                    if (!Utils.isNetworkAvailable(mContext)) {

                        // Rows shown while offline are the ones saved by the last successful
                        // fetch.
                        Toast.makeText(getApplicationContext(), "No Internet connection. Showing Last Sync Booking.", Toast.LENGTH_LONG).show();

                    }

                } else {

                    listBooking.setVisibility(View.GONE);
                    lnrLoading.setVisibility(View.GONE);
                    lnrNoRecordsFound.setVisibility(View.VISIBLE);


                    if (!Utils.isNetworkAvailable(mContext)) {

                        Toast.makeText(getApplicationContext(), "No Internet connection.", Toast.LENGTH_LONG).show();

                    }
                }

            } else {

                if (!Utils.isNetworkAvailable(mContext)) {

                    Toast.makeText(getApplicationContext(), "No Internet connection.", Toast.LENGTH_LONG).show();

                }

                listBooking.setVisibility(View.GONE);
                lnrLoading.setVisibility(View.GONE);
                lnrNoRecordsFound.setVisibility(View.VISIBLE);
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // mode 0 leaves the list as it is
        int mode=0;
        BindListDataOfflineOrOnline(mode);
    }

    @Override
    public void onBackPressed() {

        // Back always returns to UserDashboard and closes this list instead of popping to whatever
        // screen was below it.
        Intent intent = new Intent(this,    UserDashboard.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);
        finish();
    }


    //header menu options
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        MenuItem moreinfo = menu.findItem(R.id.menu_refresh);
        // header refresh button

        Drawable Icon = moreinfo.getIcon();

        if (Icon != null) {
            // mutate gives this menu its own drawable state, so tinting the refresh icon does not
            // recolour other uses of the same resource.
            Icon.mutate();
            Icon.setColorFilter(Color.parseColor(textcolor), PorterDuff.Mode.SRC_ATOP);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.menu_refresh:
                // Refresh reruns all of init: reloads the stored rows, re-checks the running
                // booking, fetches again and re-registers both listeners.
                init();
                return true;


            case android.R.id.home:
                // The up arrow behaves like the back button.
                Intent intent = new Intent(this, UserDashboard.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(intent);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
