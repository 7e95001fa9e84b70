/*
 * Keeps a two-minute heartbeat running while a driver is online and uses each beat to check that
 * the app is alive and to push locally stored data to the server. SetAlarm schedules the first
 * exact wake-up one minute out; each ACTION_ALARM broadcast then schedules the next one two
 * minutes out, but only while DriverId and DriverStatus in Prefs are both above zero, so the chain
 * stops once the driver goes offline. After rescheduling, a beat may relaunch SplashScreen, logs a
 * stalled booking and runs four upload steps, each throttled by its own last-sync timestamp in
 * Prefs. The helper methods read the context field, so onReceive or SetAlarm must set it first.
 */
package com.daltavel.citytaxisoftware.Reciver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.milerex.bgloc.PluginException;
import com.milerex.bgloc.daltavelDataAccess.BroadCastLog;
import com.milerex.bgloc.daltavelDataAccess.LocationData;
import com.milerex.bgloc.daltavelModels.LocationModel;
import com.milerex.bgloc.daltavelModels.LongDistanceCalculationData;
import com.milerex.bgloc.daltavelServices.BookingLocationUpdate;
import com.milerex.bgloc.daltavelServices.DriverLocationUpdate;
import com.milerex.bgloc.daltavelServices.DriverLogSave;
import com.milerex.bgloc.daltavelServices.LongDistanceManage;
import com.milerex.bgloc.daltavelUtils.Utils;
import com.pixplicity.easyprefs.library.Prefs;
import com.daltavel.citytaxisoftware.Activities.SplashScreen;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Marks this receiver's own alarm broadcasts; any other action reaching onReceive is only
     * logged.
     */
    public static final String ACTION_ALARM = "DriverApp.AlarmReceiver.ACTION_ALARM";

    /**
     * SetAlarm treats a non-null value as meaning an alarm is already scheduled, and this check
     * covers only the same instance.
     */
    AlarmManager alarmManager;
    Context context;
    /**
     * Created in onReceive; SendDriverLogToServer and SendLongLatLngToSever read it, so they need
     * onReceive to have run first.
     */
    LocationData getDataFromLocal;

    LocationModel lm = new LocationModel();
    DriverLogSave _objDeiverLog = new DriverLogSave();
    DriverLocationUpdate _driveLocUpdate = new DriverLocationUpdate();
    BookingLocationUpdate _bookingLocUpdate = new BookingLocationUpdate();
    LongDistanceManage _longDistanceMng = new LongDistanceManage();
    String newTitle = "";
    String mewMessage = "";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            this.context = context;
            getDataFromLocal = new LocationData(this.context);
            if (ACTION_ALARM.equals(intent.getAction())) {
                Log.d("AlarmManager", "AlarmReceiver received broadcast");
                // With DriverId at zero nothing is rescheduled or uploaded; with DriverId above
                // zero but DriverStatus at zero, no next alarm is set but the uploads still run
                // once through CallAllService.
                if (Prefs.getInt("DriverId", 0) > 0) {
                    if (Prefs.getInt("DriverStatus", 0) > 0) {
                        Intent i = new Intent(context, AlarmReceiver.class);
                        i.setAction(ACTION_ALARM);
                        // Same class, action and request code 0 as in SetAlarm, so this
                        // PendingIntent matches the earlier one and the new alarm replaces the
                        // pending one instead of adding a second.
                        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_IMMUTABLE);
                        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        // An exact alarm fires once, so the next beat must be set here; for
                        // example, a beat at 1,000,000 ms schedules the next one at 1,120,000 ms.
                        long interval = TimeUnit.MINUTES.toMillis(2L);
                        long triggerTime = System.currentTimeMillis() + interval;

                        // Records when the heartbeat last ran.
                        Prefs.putLong("AlarmReceiverLastSyncDateTime", System.currentTimeMillis());


                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // From Android 6 on, this variant still fires while the device is idle
                            // in Doze.
                            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pi);

                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            Log.d("AlarmReceiver", "you apps is wake sdk");
                            alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerTime, pi);
                            try {
                                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                                PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AppName:gps_service");
                                // Only when the screen is off is a partial wake lock taken, with a
                                // timeout of the same two minutes so that it releases on its own.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? !powerManager.isInteractive() : !powerManager.isScreenOn()) {
                                    Log.d("AlarmManager", "power manager : doze mode");
                                    if (wakeLock.isHeld()) {
                                        wakeLock.release();
                                    }
                                    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AppName:gps_service");
                                    wakeLock.acquire(interval);
                                }
                            } catch (Exception ex) {
                                Log.d("AlarmManager", "AlarmManager Wakeup in Error Exception : " + ex.toString());
                            }

                        } else {
                            // Before KitKat, set already delivers at the exact time.
                            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, pi);
                        }
                        // Passing false skips the boot path, so any relaunch depends on the
                        // dashboard and splash timestamps.
                        IsAppModeForeGroundOn(false);
                        IsBookingRunningSuggestWhatToDo();

                    }
                    CallAllService();
                } else {
                    Log.d("AlarmManager", "AlarmReceiver Driver Offline");
                }
            } else {
                Log.d("AlarmManager", "AlarmReceiver From Another Broadcast : " + intent.getAction());
            }

        } catch (Exception exx) {
            Log.d("AlarmManager", "AlarmManager Exception : " + exx.toString());

        }
    }

    /**
     * Schedules the first beat one minute from now and, when called from boot, opens SplashScreen
     * at once for an online driver. If this instance has already scheduled an alarm, it only logs.
     * Failures are logged and leave no alarm set.
     */
    public void SetAlarm(Context context, Boolean IsfromBOOT) {
        this.context = context;

        if (alarmManager == null) {
            try {
                Log.d("AlarmManager", "AlarmManager Started running.");

                IsAppModeForeGroundOn(IsfromBOOT);
                Intent i = new Intent(context, AlarmReceiver.class);
                i.setAction(ACTION_ALARM);
                long interval = TimeUnit.SECONDS.toMillis(2L);
                Bundle extra = new Bundle();
                // The "LastDate" entry holds "2000", the two-second interval in milliseconds as
                // text; the alarm timing itself uses interval1.
                extra.putString("LastDate", "" + interval);
                i.putExtra("SetAlarm", extra);

                PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_IMMUTABLE);
                alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                long interval1 = TimeUnit.MINUTES.toMillis(1L);
                long triggerTime = System.currentTimeMillis() + interval1;

                Prefs.putLong("AlarmReceiverLastSyncDateTime", System.currentTimeMillis());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pi);

                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerTime, pi);

                } else {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, pi);
                }
            }
            //catching the exception
            catch (Exception exx) {
                Log.d("AlarmManager", "Catch Second : " + exx.toString());
            }
        } else {
            Log.d("AlarmManager", "AlarmManager already running.");
        }


    }

    public void IsAppModeForeGroundOn(Boolean IsfromBOOT) {
        if (Prefs.getInt("DriverId", 0) > 0) {
            if (Prefs.getInt("DriverStatus", 0) > 0) {

                try {
                    if (IsfromBOOT) {
                        context.startActivity(new Intent(context, SplashScreen.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    } else if (System.currentTimeMillis() - Prefs.getLong("DashboardLastLocDateTime", System.currentTimeMillis()) >= 110000) {
                        if (System.currentTimeMillis() - Prefs.getLong("SplashLastLocDateTime", System.currentTimeMillis()) >= 120000) {
                            //Relaunch Application
                            context.startActivity(new Intent(context, SplashScreen.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }
                    } else {
                        Log.d("AlarmManager", "AlarmReceiver last lat lng 3min success.");
                    }
                } catch (Exception ex) {
                    Log.d("WorkerService", "Error in start service : " + ex.toString());
                }
            }
        }
    }

    /**
     * For a running booking with status 1 to 4 and a close-page flag of 0, checks whether both the
     * dashboard and the booking have gone at least 180 s without a location. If so, it sends a log
     * line with the last fix time, GPS state, status and coordinates. Every error is swallowed.
     */
    public void IsBookingRunningSuggestWhatToDo() {
        try {
            if (Prefs.getInt("RunningBookingId", 0) > 0) {
                if (Prefs.getInt("RunningBookingStatus", 0) > 0 && Prefs.getInt("RunningBookingStatus", 0) <= 4 && Prefs.getInt("RunningBookingClosePage", 0) == 0) {
                    ///Start Checking in every 3min
                    if (System.currentTimeMillis() - Prefs.getLong("DashboardLastLocDateTime", System.currentTimeMillis()) >= 180000) {
                        // A RunningLastLocDateTime of zero means no booking location has been
                        // stored yet, so no stall is reported.
                        if (Prefs.getLong("RunningLastLocDateTime", 0) > 0) {
                            if (System.currentTimeMillis() - Prefs.getLong("RunningLastLocDateTime", System.currentTimeMillis()) >= 180000) {
                                NoLatLngLastThreeMinutes();
                                //also save log for reference
                                String logText = "";
                                String strDate = "";
                                try {
                                    long timeStamp = Prefs.getLong("RunningLastLocDateTime", System.currentTimeMillis());
                                    // If formatting fails, strDate stays empty and the log has
                                    // nothing after "after : ".
                                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
                                    strDate = sdf.format(timeStamp);
                                } catch (Exception ex2) {

                                }
                                logText = "Schedule check no location after : " + strDate;
                                try {
                                    // locationServicesEnabled throws when the setting can't be
                                    // read, and the exception text is then added to the log
                                    // instead.
                                    if (locationServicesEnabled()) {
                                        logText += " Gps : Enable";
                                    } else {
                                        logText += " Gps : Disable";
                                    }
                                } catch (Exception ex) {
                                    logText += " Gps : Error " + ex.toString();
                                }
                                logText += " Status : " + Prefs.getInt("RunningBookingStatus", 0);
                                logText += " Lat : " + Prefs.getDouble("RunningLastLocLat", 0);
                                logText += " Lng : " + Prefs.getDouble("RunningLastLocLng", 0);
                                _objDeiverLog.SaveLogServer(context, "AlarmService", logText);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Returns true only when an active network exists and reports itself connected; the upload
     * methods below call Utils.isNetworkAvailable instead.
     */
    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * From KitKat on, reads LOCATION_MODE and treats any mode other than off as enabled, turning a
     * missing setting into a PluginException with code 1001. Before KitKat, any non-empty
     * LOCATION_PROVIDERS_ALLOWED list counts as enabled.
     */
    public boolean locationServicesEnabled() throws PluginException {
        boolean locationServicesEnabled;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            int locationMode = 0;
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
                locationServicesEnabled = (locationMode != Settings.Secure.LOCATION_MODE_OFF);
            } catch (Settings.SettingNotFoundException e) {
                throw new PluginException("Location services check failed", e, 1001);
            }
        } else {
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            locationServicesEnabled = !TextUtils.isEmpty(locationProviders);
        }
        return locationServicesEnabled;
    }

    /**
     * Runs the four uploads in this order; each one catches its own exceptions, so a failure in
     * one does not stop the next.
     */
    public void CallAllService() {
        try {
            SendDriverLiveLocationToServer();
            SendBookingLocationToServer();
            SendDriverLogToServer();
            SendLongLatLngToSever();
        } catch (Exception ex) {

        }
    }


    /**
     * Sends the last dashboard position together with booking, driver, device and status values
     * when the network is up, both coordinates are above zero, and either no sync time is stored
     * or the stored one is at least 120 s old. This method reads DriverLastSyncDateTime but never
     * writes it.
     */
    public void SendDriverLiveLocationToServer() {
        try {
            boolean locSend = false;
            if (Utils.isNetworkAvailable(context)) {
                // A zero or negative latitude or longitude, including an unset value, skips the
                // upload.
                if (Prefs.getDouble("DashboardLastLocLat", 0) > 0 && Prefs.getDouble("DashboardLastLocLng", 0) > 0) {
                    if (Prefs.getLong("DriverLastSyncDateTime", 0) == 0) {
                        locSend = true;
                    } else {
                        if (System.currentTimeMillis() - Prefs.getLong("DriverLastSyncDateTime", 60000) >= 120000) {
                            locSend = true;
                        }
                    }

                    if (locSend) {
                        _driveLocUpdate.SendDriverLocationToServer(context,
                                Prefs.getInt("RunningBookingId", 0),
                                Prefs.getInt("DriverId", 0),
                                Prefs.getString("DriverName", ""),
                                Utils.getDeviceId(context),
                                Prefs.getInt("DriverStatus", 0),
                                Prefs.getDouble("DashboardLastLocLat", 0),
                                Prefs.getDouble("DashboardLastLocLng", 0),
                                "0");
                    }
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Uploads booking locations for the running booking when the network is up and the local store
     * returns more than one entry, at most once every 120 s.
     */
    public void SendBookingLocationToServer() {
        try {
            Log.d("BookingLocation", "Alarm receiver SendBookingLocationToServer Zero Ok");
            if (Utils.isNetworkAvailable(context)) {
                // This LocationData is local and separate from the field, so this step works even
                // before onReceive has created the field.
                LocationData getDataFromLocal = new LocationData(context);
                JSONArray ja_locationInfo = new JSONArray();
                ja_locationInfo = getDataFromLocal.getJsonLocationLocalExceptLast(String.valueOf(Prefs.getInt("RunningBookingId", 0)));
                ///Track and send booking location to server
                if (ja_locationInfo.length() > 1) {
                    //After every 2min we will send
                    if (Prefs.getLong("RunningBookingLastSyncDateTime", 0) == 0) {
                        // The timestamp is written before the send, so a failed send still waits
                        // the full 120 s. For example, with a last sync at 60,000 ms and now
                        // 180,000 ms, the gap is 120,000 and the send runs.
                        Prefs.putLong("RunningBookingLastSyncDateTime", System.currentTimeMillis());
                        //Send To Web
                        _bookingLocUpdate.SendBookingLocationToServer(context, Prefs.getInt("RunningBookingId", 0));
                    } else {
                        long lastTwoMin = System.currentTimeMillis() - Prefs.getLong("RunningBookingLastSyncDateTime", System.currentTimeMillis());
                        if (lastTwoMin >= 120000) {
                            Prefs.putLong("RunningBookingLastSyncDateTime", System.currentTimeMillis());
                            //Send To Web
                            _bookingLocUpdate.SendBookingLocationToServer(context, Prefs.getInt("RunningBookingId", 0));
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.d("BookingLocation", "Booking Location Error : " + ex.toString());
        }
    }


    /**
     * Sends the queued driver log when the network is up and the local queue is not empty, at most
     * once every 120 s. The timestamp moves only when there is something to send, so an empty
     * queue leaves it unchanged.
     */
    public void SendDriverLogToServer() {
        try {
            if (Utils.isNetworkAvailable(context)) {
                ArrayList<BroadCastLog> getQueueLogs = getDataFromLocal.getDriverLogList();
                if (Prefs.getLong("DriverLogLastSyncDateTime", 0) == 0) {
                    if (getQueueLogs.size() > 0) {
                        Prefs.putLong("DriverLogLastSyncDateTime", System.currentTimeMillis());
                        //Send Local Database To Web
                        _objDeiverLog.SendDriverPendingLog(context);
                    }
                } else {
                    long lastTwoMin = System.currentTimeMillis() - Prefs.getLong("DriverLogLastSyncDateTime", System.currentTimeMillis());
                    if (lastTwoMin >= 120000) {
                        if (getQueueLogs.size() > 0) {
                            Prefs.putLong("DriverLogLastSyncDateTime", System.currentTimeMillis());
                            //Send Local Database To Web
                            _objDeiverLog.SendDriverPendingLog(context);
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    ///Booking Long Lat and send to WEB
    public void SendLongLatLngToSever() {
        // For a running booking that has queued long-distance rows, triggers LongLatLngCalculation
        // tagged "Alarm" when online, at most once every 120 s by its own timestamp. The rows are
        // read here only to test whether any exist.
        try {
            if (Prefs.getInt("RunningBookingId", 0) > 0) {
                int RunningBookingId = Prefs.getInt("RunningBookingId", 0);
                ArrayList<LongDistanceCalculationData> getQueueLongLog = getDataFromLocal.getLongDistanceCalculation(String.valueOf(RunningBookingId));
                ArrayList<JSONObject> getLogsJson = new ArrayList<JSONObject>();
                if (getQueueLongLog != null && getQueueLongLog.size() > 0) {
                    Log.d("LongDistance", "Long Distance Found : ");
                    if (Utils.isNetworkAvailable(context)) {
                        if (Prefs.getLong("RunningBookingLongLastSyncDateTime", 0) == 0) {
                            //Send Lat Lng to web
                            Prefs.putLong("RunningBookingLongLastSyncDateTime", System.currentTimeMillis());
                            _longDistanceMng.LongLatLngCalculation(context, "Alarm");
                        } else {
                            long lastTwoMin = System.currentTimeMillis() - Prefs.getLong("RunningBookingLongLastSyncDateTime", System.currentTimeMillis());
                            if (lastTwoMin >= 120000) {
                                //Send Lat Lng to web
                                Prefs.putLong("RunningBookingLongLastSyncDateTime", System.currentTimeMillis());
                                _longDistanceMng.LongLatLngCalculation(context, "Alarm");
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Called when a running booking has had no location for 180 s; it only writes a debug log.
     */
    public void NoLatLngLastThreeMinutes() {
        Log.d("WorkerService", "Launching splash screen");
    }
}
