package com.daltavel.citytaxisoftware.Services;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.daltavel.citytaxisoftware.Reciver.AlarmReceiver;
import com.pixplicity.easyprefs.library.Prefs;

/**
 * The periodic backstop of the AlarmReceiver heartbeat, scheduled by PrefsApplication. For a
 * signed-in driver it re-arms the alarm chain when it has not run for 3 minutes, runs what one
 * alarm delivery runs, and lets CloseCorporateBooking close a signed corporate booking. Those
 * run on the main thread, as a broadcast does.
 */
public class WorkerServices extends Worker {

    public WorkerServices(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        final Context context = getApplicationContext();
        Log.d("WorkerService", "Worker run, Id : " + getInputData().getString("Id"));
        if (Prefs.getInt("DriverId", 0) > 0) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    AlarmReceiver alarmReceiver = new AlarmReceiver();
                    // One delivery's work; for an online driver it also arms the next alarm.
                    alarmReceiver.onReceive(context, new Intent(context, AlarmReceiver.class).setAction(AlarmReceiver.ACTION_ALARM));
                    // Same rule as LocationDashboard: 0 means never armed.
                    long lastSync = Prefs.getLong("AlarmReceiverLastSyncDateTime", 0);
                    if (lastSync == 0 || System.currentTimeMillis() - lastSync >= 180000) {
                        alarmReceiver.SetAlarm(context, false);
                    }
                    new CloseCorporateBooking().CheckIsCorporateCloseAvailable(context);
                }
            });
        }
        return Result.success();
    }
}
