/*
 * Launch screen that decides which screen a driver lands on. onCreate starts a 30-second countdown
 * and asks for location, phone-state, account and wake-lock permissions. The grant callback
 * (through afterPermission, with coordinates 0,0) or the countdown's end with a cached location
 * fix calls ContinueAfterLocationGetNextScreen, which first cancels the countdown so only one
 * route runs. That method reads the shared Prefs store: with no driver id it tries to copy one
 * from the local database, then opens HomeActivity. With a driver id it may report a changed app
 * version, lets a tapped notification's extras pick a screen, resumes a running booking, or opens
 * the user dashboard.
 */
package com.daltavel.citytaxisoftware.Activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDex;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.milerex.bgloc.daltavelDataAccess.UserLocalDAO;
import com.milerex.bgloc.daltavelModels.BookingDataModel;
import com.milerex.bgloc.daltavelModels.DriverProfileModel;
import com.milerex.bgloc.daltavelServices.BookingClosing;
import com.milerex.bgloc.daltavelServices.DriverLogSave;
import com.pixplicity.easyprefs.library.Prefs;
import com.daltavel.citytaxisoftware.R;
import com.daltavel.citytaxisoftware.Utils.NotificationUtils;

import io.fabric.sdk.android.Fabric;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SplashScreen extends Activity {

    /**
     * Set to "Start" and "Restart booking" only on the running-booking route.
     */
    String msg, title;
    /**
     * Read only in onRequestPermissionsResult; no line in this class changes it, so it stays 0 and
     * each refusal asks again.
     */
    int permissionflag = 0;
    /**
     * Request code that onActivityResult matches for the overlay-permission settings screen.
     */
    public static int ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE = 5469;
    /**
     * Cancelled by ContinueAfterLocationGetNextScreen, by its own onFinish and by onDestroy, so it
     * never routes after another path has already moved on.
     */
    CountDownTimer countDownTimer;
    /**
     * OS release plus app version name, e.g. release "11" and version "2.3" give "11 (2.3)"; this
     * is the value sent to the server.
     */
    String androidVersion = "";
    BookingDataModel bdm;
    LocationManager lm;
    /**
     * Helper that sends log lines to the server; the permission, database and version paths all
     * report through it.
     */
    DriverLogSave _objDriverLog = new DriverLogSave();
    /**
     * Built in onCreate, registered in onResume and unregistered in onPause, so it only hears
     * broadcasts while this screen is in front.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading);

        MultiDex.install(this);
        Fabric.with(this, new Crashlytics());

        mContext = this;

        // Writes 1 under CurrentActivityNo in the shared store each time this screen is created.
        Prefs.putInt("CurrentActivityNo", 1);

        try {
            // Total 30000 ms with 1000 ms ticks; the ticks do nothing, so only onFinish matters,
            // and it runs only if nothing cancelled the timer first.
            countDownTimer = new CountDownTimer(30000, 1000) {
                public void onTick(long millisUntilFinished) {
                }
                public void onFinish() {
                    lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    Criteria crta = new Criteria();
                    crta.setAccuracy(Criteria.ACCURACY_FINE);
                    // With enabledOnly true this returns null when no provider is enabled; the
                    // next lines then treat the fix as missing.
                    String provider = lm.getBestProvider(crta, true);
                    // Without either location permission the timer ends without routing.
                    if (ActivityCompat.checkSelfPermission(SplashScreen.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(SplashScreen.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    Location loc = provider != null ? lm.getLastKnownLocation(provider) : null;
                    // With no cached fix nothing is opened here, and the splash waits for the
                    // permission path to route.
                    if (loc != null) {
                        double lat = loc.getLatitude();
                        double lng = loc.getLongitude();
                        ContinueAfterLocationGetNextScreen(lat, lng);
                    }
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                    }
                }
            };
            countDownTimer.start();
        } catch (Exception exp) {
            // A failure while building or starting the timer is swallowed; the permission request
            // below still runs.
            exp.getMessage();
        }

        // TedPermission shows the system requests and reports the outcome to permissionlistener;
        // the denied message tells the user where to enable the permissions by hand.
        TedPermission.with(this)
                .setPermissionListener(permissionlistener)
                .setDeniedMessage("If you reject permission,you can not use this service\n\nPlease turn on permissions at [Setting] > [Permission]")
                .setPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.GET_ACCOUNTS,
                        Manifest.permission.WAKE_LOCK)
                .check();

        // On "registrationComplete" it subscribes to the "global" topic; on "pushNotification" it
        // shows the "message" extra as a long toast.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // checking for type intent filter
                if (intent.getAction().equals("registrationComplete")) {
                    // now subscribe to `global` topic to receive app wide notifications
                    FirebaseMessaging.getInstance().subscribeToTopic("global");
                } else if (intent.getAction().equals("pushNotification")) {
                    // new push notification is received
                    String message = intent.getStringExtra("message");
                    Toast.makeText(getApplicationContext(), "Push Notification : " + message, Toast.LENGTH_LONG).show();
                }
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //Check if the permission is granted or not.
        if (requestCode == ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE) {
            Settings.canDrawOverlays(this);
        }
    }

    /**
     * Instance field, so it exists before onCreate hands it to TedPermission.
     */
    PermissionListener permissionlistener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            afterPermission();
        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            // On any refusal it shows the denied list, logs it to the server and closes the
            // splash; onDestroy then cancels the countdown.
            Toast.makeText(SplashScreen.this, "Permission Denied\n" + deniedPermissions.toString(), Toast.LENGTH_SHORT).show();
            _objDriverLog.SaveLogServer(SplashScreen.this, "SplashScreen", "Permission Denied : " + deniedPermissions.toString());
            finish();
        }

    };

    /**
     * Runs once the permissions are granted and ends by routing with coordinates 0,0.
     */
    private void afterPermission() {
        if (ActivityCompat.checkSelfPermission(SplashScreen.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.checkSelfPermission(SplashScreen.this, Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        // True on every SDK above 9, so the relaxed policy is set on all current devices.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            // permitAll lifts StrictMode's checks on this thread, so disk or network work started
            // from here is not flagged.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        try {
            // The lookup's result is ignored; only an exception from it matters, and that is sent
            // to the server log as a database error.
            getApplicationContext().getDatabasePath("ccrdb").exists();
        } catch (Exception exp) {
            _objDriverLog.SaveLogServer(this, "SplashScreen", "Database error : " + exp.getMessage());
        }

        //Manual Hit
        ContinueAfterLocationGetNextScreen(0, 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 is handled, and it is the code this method itself re-sends.
        switch (requestCode)
        {
            case 1:
                // An empty grant array counts as a refusal and takes the else branch.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    afterPermission();
                }
                else
                {
                    if (permissionflag == 0) {
                        ActivityCompat.requestPermissions(SplashScreen.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                    }
                }
                return;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The same receiver is registered once per action; the single unregisterReceiver call in
        // onPause removes both registrations.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("registrationComplete"));
        // registering the receiver for new notification
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("pushNotification"));
        // clear the notification area when the app is opened
        NotificationUtils.clearNotifications(getApplicationContext());

    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // A splash that is gone (finished after a denied permission, or left) opens no screen
        // when the countdown ends.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Central router. The lat/lng arguments reach only the UserDashboard routes.
     */
    private void ContinueAfterLocationGetNextScreen(double latCurrent, double lngCurrent) {
        // Cancelling first stops the countdown from routing a second time after the permission
        // path has already routed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        // Stamps the current time in milliseconds under SplashLastLocDateTime on every routing
        // attempt.
        Prefs.putLong("SplashLastLocDateTime", System.currentTimeMillis());

        // Migration from older storage is tried only when no driver id is stored yet.
        if (Prefs.getInt("DriverId", 0) == 0) {
            setOldValueToNew();
        }
        // Prefs is read again so that an id written by setOldValueToNew takes the driver route on
        // this same launch.
        if (Prefs.getInt("DriverId", 0) > 0) {
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                version = pInfo.versionName;
                androidOS = Build.VERSION.RELEASE;//Get Android OS version
                // CurrentVersion defaults to "1" and is stored only after the server confirms, so
                // the update is sent again on each launch until a confirmation arrives.
                String currentVersion = Prefs.getString("CurrentVersion", "1");
                if (!currentVersion.equalsIgnoreCase(version)) {
                    androidVersion = androidOS + " (" + version + ")";
                    // Without a network the update is skipped for this launch and is tried again
                    // on the next one.
                    if (com.milerex.bgloc.daltavelUtils.Utils.isNetworkAvailable(mContext)) {
                        AppVersionCodeUpdate(String.valueOf(Prefs.getInt("DriverId", 0)), androidVersion);
                    }
                }
            } catch (Exception exp) {
                _objDriverLog.SaveLogServer(this, "SplashScreen", "Geolocation error : " + exp.getMessage());
            }
            // A tapped notification is acted on first, also while a trip runs (a Cancel, Logout or
            // ResetDriver is about that trip); a flag that opens no screen goes on to the usual route.
            int redirected = getIntent().getExtras() != null ? fcmBroadacstRedirect() : 0;
            if (redirected == 1) {
                // fcmBroadacstRedirect has opened the screen, clearing this task
            } else if (Prefs.getInt("RunningBookingId", 0) > 0) {
                title = "Start";
                msg = "Restart booking";
                callBroadcastApi();

                if (Prefs.getInt("RunningBookingClosePage", 0) == 0) {
                    // Each resume route sets RunningIsResume to 1 before it starts the next
                    // screen.
                    Prefs.putInt("RunningIsResume", 1);
                    Intent showMap = new Intent(getApplicationContext(), LocationDashboard.class);
                    showMap.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    showMap.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    showMap.putExtra("RunningBookingId", Prefs.getInt("RunningBookingId", 0));
                    showMap.putExtra("IsNew", 0);
                    showMap.putExtra("ComingFrom", "SplashScreen");
                    startActivity(showMap);
                    finish();
                } else if (Prefs.getInt("RunningBookingClosePage", 0) == 1) {
                    Prefs.putInt("RunningIsResume", 1);
                    Intent showMap = new Intent(getApplicationContext(), TotalFare.class);
                    showMap.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    showMap.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    showMap.putExtra("RunningBookingId", Prefs.getInt("RunningBookingId", 0));
                    showMap.putExtra("IsNew", 0);
                    showMap.putExtra("ComingFrom", "SplashScreen");
                    startActivity(showMap);
                    finish();
                } else {
                    Prefs.putInt("RunningIsResume", 1);
                    Intent showMap = new Intent(getApplicationContext(), LocationDashboard.class);
                    showMap.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    showMap.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    showMap.putExtra("RunningBookingId", Prefs.getInt("RunningBookingId", 0));
                    showMap.putExtra("IsNew", 0);
                    showMap.putExtra("ComingFrom", "SplashScreen");
                    startActivity(showMap);
                    finish();
                }
            } else {
                // With no running trip both branches open UserDashboard with the coordinates as
                // strings, e.g. 0,0 becomes "0.0"; the extras branch adds a log line and checks
                // redirected.
                if (getIntent().getExtras() != null) {
                    Log.d("FCMNotification", "Splash screen extra found");
                    if (redirected == 0) {
                        Intent showMap = new Intent(getBaseContext(), UserDashboard.class);
                        showMap.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                        showMap.putExtra("lat", String.valueOf(latCurrent));
                        showMap.putExtra("lng", String.valueOf(lngCurrent));
                        startActivity(showMap);
                        finish();
                    }
                } else {
                    Intent showMap = new Intent(getBaseContext(), UserDashboard.class);
                    showMap.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                    showMap.putExtra("lat", String.valueOf(latCurrent));
                    showMap.putExtra("lng", String.valueOf(lngCurrent));
                    startActivity(showMap);
                    finish();
                }
            }
        } else {
            // Still no driver id after migration: HomeActivity opens in a new, cleared task.
            Intent showMap = new Intent(getBaseContext(), HomeActivity.class);
            showMap.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(showMap);
            finish();
        }
    }

    /**
     * Copies a driver from the local database into Prefs. It needs a positive numeric driver id, a
     * positive GlobalOrgId and a non-empty DomainName in the default preferences. For example, id
     * "42", GlobalOrgId "7" and domain "x" store DriverId 42, OrgId 7, DriverStatus 11, the name,
     * mobile number and device id. If any check fails, nothing is written. A parse error, such as
     * a GlobalOrgId of "abc", is swallowed, and the caller then routes to HomeActivity.
     */
    public void setOldValueToNew() {
        if (Prefs.getInt("DriverId", 0) == 0) {
            try {
                DriverProfileModel obj = new DriverProfileModel();
                UserLocalDAO uDAO = new UserLocalDAO(mContext);
                obj = uDAO.getUserInfo();
                if (obj != null) {
                    if (obj.getDriverID() != null && !obj.getDriverID().equalsIgnoreCase("") && Integer.parseInt(obj.getDriverID()) > 0) {
                        //Driver Details
                        final SharedPreferences defaultValue = PreferenceManager.getDefaultSharedPreferences(mContext);
                        String strDomainName = defaultValue.getString("DomainName", "");
                        String strGlOrgId = defaultValue.getString("GlobalOrgId", "0");
                        if ((strGlOrgId != null) && (strDomainName != null)) {
                            if ((Integer.parseInt(strGlOrgId) > 0) && (!strDomainName.equalsIgnoreCase(""))) {
                                //Save shared
                                Prefs.putInt("DriverId", Integer.parseInt(obj.getDriverID()));
                                Prefs.putInt("DriverStatus", 11);
                                Prefs.putString("DriverName", obj.getName());
                                Prefs.putString("DriverMobileNo", obj.getMobileNo());
                                Prefs.putString("DeviceId", com.milerex.bgloc.daltavelUtils.Utils.getDeviceId(mContext));

                                Prefs.putInt("OrgId", Integer.parseInt(strGlOrgId));
                                Prefs.putString("DomainName", strDomainName);
                            }
                        }
                    }
                }
            } catch (Exception exp) {
            }
        }
    }

    /**
     * Cancels every request still pending on the last queue. A version update cut off here leaves
     * CurrentVersion unchanged, so it is retried on the next launch.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (requestQueue != null) {
            requestQueue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(final Request<?> request) {
                    return true;
                }
            });
        }
    }

    /**
     * Reads the title, body, flag, bookingid and pnr extras, leaving each as "" when it is absent,
     * and matches the flag case-insensitively. It returns 1 when a branch has taken over
     * navigation, and 0 so that the caller goes on to its usual route. DropAddress, Location and
     * wakeupDevice do nothing and return 0, and so does an unknown or empty flag.
     */
    private int fcmBroadacstRedirect() {
        try {
            Log.d("FcmNotification", "Splash screen extra found inner");
            if (getIntent().getExtras() == null) {
                return 0;
            }
            Log.d("FcmNotification", "Splash screen extra found sub inner");
            String title = "", msgbody = "", flag = "", bookingId = "", pnr="";
            Intent intent = getIntent();
            try {
                if (intent.getStringExtra("title") != null) {
                    title = intent.getStringExtra("title");
                }
                if (intent.getStringExtra("body") != null) {
                    msgbody = intent.getStringExtra("body");
                }
                if (intent.getStringExtra("flag") != null) {
                    flag = intent.getStringExtra("flag");
                }
                if (intent.getStringExtra("bookingid") != null) {
                    bookingId = intent.getStringExtra("bookingid");
                }
                if (intent.getStringExtra("pnr") != null) {
                    pnr = intent.getStringExtra("pnr");
                }
            } catch (Exception exp) {
                Log.d("FcmNotification", "Broadcast Exception : " + exp.toString());
            }

            // bookingid must parse as an int; a non-numeric id throws before the screen starts and
            // returns 0, so the usual route follows.
            if (flag.equalsIgnoreCase("Broadcast")) {
                try {
                    Prefs.putInt("BroadcastBookingId", Integer.parseInt(bookingId));
                    Intent i = new Intent(this.getApplicationContext(), BroadCastActivity.class);
                    i.putExtra("ViewBookingId", bookingId);
                    i.putExtra("ViewRequestMode", "FCM");
                    i.putExtra("ViewRequestType", "NewBroadacst");
                    i.putExtra("ViewRequestIsStart", "0");
                    i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                    return 1;
                } catch (Exception exp) {
                    Log.d("FcmNotification", "Splash fcmBroadacstRedirect : " + exp.toString());
                    return 0;
                }
            } else if (flag.equalsIgnoreCase("Force Booking")) {
                try {
                    Intent i = new Intent(this.getApplicationContext(), Booking.class);
                    i.putExtra("ViewBookingId", bookingId);
                    i.putExtra("ViewRequestMode", "FCM");
                    i.putExtra("ViewRequestType", "NewDuty");
                    i.putExtra("ViewRequestIsStart", "0");
                    i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                    return 1;
                } catch (Exception exp) {
                    Log.d("FcmNotification", "Splash fcmBroadacstRedirect : " + exp.toString());
                    return 1;
                }
            } else if (flag.equalsIgnoreCase("Cancel")) {
                // The cancel applies only when the notified id equals the running id compared as
                // text, e.g. "105" against running 105.
                if (bookingId.equalsIgnoreCase(String.valueOf(Prefs.getInt("RunningBookingId", 0)))) {
                    Intent ii = new Intent("SEND_BROADCAST_CANCELBOOKING_ACTION_FCM");
                    ii.putExtra("NotifyCancelBookingId", bookingId);
                    ii.putExtra("NotifyCanclePnr", pnr);
                    ii.putExtra("NotifyCanclePickupAddress", "");
                    sendBroadcast(ii);
                    // the running trip is cleared here as a live screen clears it; the broadcast
                    // then finds no running trip, and the dashboard below replaces a live screen
                    new BookingClosing().ClearBookingCancelOrClose(getApplicationContext(), Prefs.getInt("RunningBookingId", 0), true, true, true);
                }
                try {
                    Intent i = new Intent(this.getApplicationContext(), UserDashboard.class);
                    i.putExtra("NotifyCancelBookingId", bookingId);
                    i.putExtra("NotifyCanclePnr", pnr);
                    i.putExtra("NotifyCanclePickupAddress", "");
                    i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                    return 1;
                } catch (Exception exp) {
                    Log.d("FcmNotification", "Splash fcmBroadacstRedirect : " + exp.toString());
                    return 1;
                }
            } else if (flag.equalsIgnoreCase("DropAddress") || flag.equalsIgnoreCase("Location")) {
                return 0;
            } else if (flag.equalsIgnoreCase("Message")) {
                try {
                    // The screen is stamped with the time the notification is opened, not the time
                    // it was sent.
                    String strDate = com.milerex.bgloc.daltavelUtils.Utils.getDDMMYYHHMMSSDate();

                    Intent i = new Intent(this.getApplicationContext(), NotificationActivis.class);
                    i.putExtra("ViewTitle", title);
                    i.putExtra("ViewMessage", msgbody);
                    i.putExtra("ViewDate", strDate);
                    i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    getApplicationContext().startActivity(i);
                    return 1;
                } catch (Exception exp) {
                    Log.d("FcmNotification", "Splash fcmBroadacstRedirect : " + exp.toString());
                    return 1;
                }
            } else if (flag.equalsIgnoreCase("Logout")) {
                try {
                    Intent i = new Intent(getApplicationContext(), HomeActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    getApplicationContext().startActivity(i);
                    // FcmId is read before the default preferences are cleared and is written back
                    // after the clear.
                    String fcmid = Prefs.getString("FcmId", "");
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    preferences.edit().clear().commit();
                    Prefs.putString("FcmId", fcmid);
                    getApplicationContext().deleteDatabase("ccrdb");
                    // Killing the process ends the app, so the return below is not reached when
                    // this succeeds.
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(0);
                    return 1;
                } catch (Exception exp) {
                    exp.printStackTrace();
                    return 1;
                }
            }
            else if (flag.equalsIgnoreCase("wakeupDevice")) {
                return 0;
            }
            else if (flag.equalsIgnoreCase("ResetDriver")) {
                // Booking state is cleared with id 0 and the method returns 0, so the caller then
                // continues along its usual route.
                BookingClosing bc = new BookingClosing();
                bc.ClearBookingCancelOrClose(getApplicationContext(), 0, true, true, true);
                return 0;
            }
        } catch (Exception exp) {
            Log.d("FcmNotification", "Splash fcmBroadacstRedirect : " + exp.toString());
            return 0;
        }
        return 0;
    }

    /**
     * Set to this activity in onCreate; the DAO, preference and network helpers all use it.
     */
    private Context mContext;
    String version = "", androidOS = "";
    /**
     * Holds the queue made by the latest callApi so onStop can cancel its requests.
     */
    RequestQueue requestQueue;

    /**
     * The network is checked again here, then the driver id and version string are posted. The
     * "AppVersionCodeUpdate" tag tells NewVolleyResponse how to read the reply.
     */
    public void AppVersionCodeUpdate(String driverId,String Version) {
        try {
            if (com.milerex.bgloc.daltavelUtils.Utils.isNetworkAvailable(mContext)) {
                String URL = "https://api.taxi-backend.example/driver/SetAppVersion";
                Map<String, String> params = updateAppVersionJson(driverId,Version);
                String Type = "AppVersionCodeUpdate";
                callApi(params, URL, Type);
            }
        }catch(Exception exp)
        {
            exp.getMessage();
        }
    }

    /**
     * Builds the POST body, e.g. {"DriverId":"42","Version":"11 (2.3)"}.
     */
    public Map<String, String> updateAppVersionJson(String DriverId,String Version) {
        Map<String, String> params = new HashMap<>();
        try {
            params.put("DriverId", DriverId);
            params.put("Version", Version);
            return params;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Each call builds a new queue with a 1 MB disk cache in the app cache folder and starts it.
     * The queue is stopped again on the first response or error, and type is passed through so the
     * handlers know which call answered.
     */
    public void callApi(Map<String, String> js, String URL, final String type) {
        final RequestQueue queue;
        Cache cache = new DiskBasedCache(this.getCacheDir(), 1024 * 1024); // 1MB cap
        Network network = new BasicNetwork(new HurlStack());
        requestQueue = queue = new RequestQueue(cache, network);
        requestQueue.start();
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(30000, 1, 1f);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, URL, new JSONObject(js), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                queue.stop();
                NewVolleyResponse(response, type);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                queue.stop();
                NewVolleyErrorResponse(error, type);

            }
        });
        int socketTimeout = 1000 * 20; // 20 seconds
        // A 20-second timeout with 0 retries allows a single attempt per launch.
        RetryPolicy retrypolicy = new DefaultRetryPolicy(socketTimeout, 0, 1f);
        request.setRetryPolicy(retrypolicy);
        requestQueue.add(request);
    }

    // log the request error
    private void NewVolleyErrorResponse(VolleyError response, String type) {
        Log.e("SplashScreen Error : ", "" + response);
    }

    /**
     * Expects "Cargo" to hold a JSON array as text, whose first element has a Status field. Status
     * "1" stores the running version as CurrentVersion. A missing key or an empty array throws and
     * is swallowed, which leaves the update pending.
     */
    private void NewVolleyResponse(JSONObject response, String type) {
        try {
            if (type.equalsIgnoreCase("AppVersionCodeUpdate")) {
                JSONArray cargo1 = new JSONArray(response.getString("Cargo"));
                if (response != null) {
                    if (cargo1.getJSONObject(0).getString("Status").equalsIgnoreCase("1")) {
                        Prefs.putString("CurrentVersion", version);
                        Log.d("Splash", "Version updated success. "+version);
                    }
                }
            }
        } catch (Exception exp) {
            exp.getMessage();
        }
    }

    /**
     * Forwards a page name and message to the driver log helper, using this screen's context.
     */
    public void SendLogErrorMessage(String page,String message)
    {
        _objDriverLog.SendLogErrorMessage(mContext,page,message);
    }

    /**
     * Logs a start-up snapshot of the running trip to the server. It uses the sticky battery
     * broadcast, so passing a null receiver reads the current state without listening.
     */
    private void callBroadcastApi() {
        Intent batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;
        // How are we charging?
        int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        // Only a USB plug counts as connected here; AC or wireless charging is reported as not
        // connected.
        boolean isCharger = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
        String strDate = "";
        try {
            // Defaults to the current time when no last-location time is stored, so the log then
            // shows the launch time.
            long unixTime = Prefs.getLong("RunningLastLocDateTime", System.currentTimeMillis());
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
            strDate = sdf.format(unixTime);
        } catch (Exception exp) {
            exp.getMessage();
        }

        String strCharge = "";
        strCharge = (isCharging ? "(Apps Open)" : "(Apps Open)");
        strCharge = (isCharger ? strCharge + " Mode : Charger connected" : strCharge + "Mode : Charger not connected");
        // Produces text such as "(Apps Open) Mode : Charger connected Status : 3 Lat : 0.0 Lng :
        // 0.0 Last Loc Time : 05/01/2024 10:00:00".
        strCharge = strCharge + " Status : " + Prefs.getInt("RunningBookingStatus", 0);
        strCharge = strCharge + " Lat : " + Prefs.getDouble("RunningLastLocLat", 0.0);
        strCharge = strCharge + " Lng : " + Prefs.getDouble("RunningLastLocLng", 0.0);
        strCharge = strCharge + " Last Loc Time : " + strDate;
        _objDriverLog.SaveLogServer(SplashScreen.this, "Apps Start", strCharge);
    }

    /**
     * Non-cancellable dialog. "Turn On Now" opens the system location settings and leaves the
     * splash open, while "Cancel" closes the splash.
     */
    protected void locationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("Location Error");
        builder.setMessage("No Location");
        builder.setPositiveButton("Turn On Now", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setCancelable(false);
        builder.create().show();
    }
}
