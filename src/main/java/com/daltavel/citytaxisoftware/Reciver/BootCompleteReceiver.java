/*
 * After device boot, restarts the heartbeat through a new AlarmReceiver and records a boot log for
 * an online driver. SetAlarm(context, true) both schedules the first alarm and opens SplashScreen
 * when DriverId and DriverStatus are above zero. With a running booking, the message holds the
 * booking status and last dashboard coordinates; without one, it names the driver as online.
 * Nothing is logged when DriverStatus is zero.
 */
package com.daltavel.citytaxisoftware.Reciver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.milerex.bgloc.daltavelServices.DriverLogSave;
import com.pixplicity.easyprefs.library.Prefs;

//This will start the alarm after the device boot is complete
public class BootCompleteReceiver extends BroadcastReceiver {
    DriverLogSave _objDriverLog;
    AlarmReceiver _objAlarm;
    private Context context;
    String title, msg;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action reaching this receiver is ignored.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Log.d("BootReceiver", "Received boot completed 11");
            this.context = context;
            _objDriverLog = new DriverLogSave();
            _objAlarm = new AlarmReceiver();
            title = "Device Switched On";
            Log.d("BootReceiver", "Device Switched On");
            try {
                // The new AlarmReceiver has no alarmManager yet, so this call always tries to
                // schedule.
                _objAlarm.SetAlarm(context, true);

                if (Prefs.getInt("DriverStatus", 0) > 0) {
                    if (Prefs.getInt("RunningBookingId", 0) > 0) {
                        // All three branches build the same text, for example "(Boot Complete)
                        // Status : 2 Lat : 12.5 Lng : 77.6"; a status of 0 or above 4 only changes
                        // the number shown.
                        if (Prefs.getInt("RunningBookingStatus", 0) > 0) {
                            if (Prefs.getInt("RunningBookingStatus", 0) <= 4) {
                                msg = "(Boot Complete)";
                                msg += " Status : " + Prefs.getInt("RunningBookingStatus", 0);
                                msg += " Lat : " + Prefs.getDouble("DashboardLastLocLat", 0);
                                msg += " Lng : " + Prefs.getDouble("DashboardLastLocLng", 0);
                            } else {
                                msg = "(Boot Complete)";
                                msg += " Status : " + Prefs.getInt("RunningBookingStatus", 0);
                                msg += " Lat : " + Prefs.getDouble("DashboardLastLocLat", 0);
                                msg += " Lng : " + Prefs.getDouble("DashboardLastLocLng", 0);
                            }
                        } else {
                            msg = "(Boot Complete)";
                            msg += " Status : " + Prefs.getInt("RunningBookingStatus", 0);
                            msg += " Lat : " + Prefs.getDouble("DashboardLastLocLat", 0);
                            msg += " Lng : " + Prefs.getDouble("DashboardLastLocLng", 0);
                        }
                        ///Save Log In Local & Server
                        _objDriverLog.SaveLogServer(context, title, msg);
                    } else {
                        msg = "Driver : " + Prefs.getString("DriverName", "") + " Mode Online. (Boot Complete)";
                        ///Save Log In Local & Server
                        _objDriverLog.SaveLogServer(context, title, msg);
                    }
                }
            } catch (Exception ex) {
                // Exceptions from scheduling or logging end up here and are only logged.
                Log.d("BootReceiver", "Boot complete error : " + ex.toString());
            }
        }
    }

}
