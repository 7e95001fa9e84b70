/*
 * Sets up process-wide services when the app process starts: the Prefs shared-preferences wrapper,
 * WorkManager, a recurring background job and, on Android 8 and later, a notification channel.
 * WorkManager is initialized before the job is enqueued, because enqueueing goes through the
 * WorkManager instance. The channel constants are public so notification code can post to the same
 * channel id.
 */
package com.daltavel.citytaxisoftware;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.work.Configuration;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.pixplicity.easyprefs.library.Prefs;
import com.daltavel.citytaxisoftware.Services.WorkerServices;

import java.util.concurrent.TimeUnit;

public class PrefsApplication extends Application {
    public static final String VIEW_CHANNEL_ID = "broadcastservice";
    public static final String VIEW_CHANNEL_NAME = "Broadcast Service";
    public static final String VIEW_CHANNEL_DESCRIPTION = "Shows broadcast progress";

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("WorkerService","Application start");

        new Prefs.Builder()
                .setContext(this)
                .setMode(ContextWrapper.MODE_PRIVATE)
                .setPrefsName(getPackageName())
                .setUseDefaultSharedPreference(true)
                .build();
        // This is a manual initialization. WorkManager throws if it is initialized twice in one
        // process, so its automatic startup initialization must not also run.
        WorkManager.initialize(this, new Configuration.Builder()
                .setMinimumLoggingLevel(Log.INFO)
                .build());
        Data data = new Data.Builder().putString("Id", "0").build();
        PeriodicWorkRequest.Builder myWorkBuilder =
                new PeriodicWorkRequest.Builder(WorkerServices.class, 30, TimeUnit.MINUTES, 15, TimeUnit.MINUTES);
        myWorkBuilder.setConstraints(Constraints.NONE);
        myWorkBuilder.setInputData(data);
        PeriodicWorkRequest myRequest = myWorkBuilder.build();
        // KEEP leaves an already scheduled job with this name untouched, so each app start does
        // not reset the 30-minute schedule.
        WorkManager.getInstance(PrefsApplication.this).enqueueUniquePeriodicWork("MyUniqueWorkName", ExistingPeriodicWorkPolicy.KEEP, myRequest);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel mChannel = new NotificationChannel(VIEW_CHANNEL_ID, VIEW_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.setDescription(VIEW_CHANNEL_DESCRIPTION);
            // Once the channel exists on a device, the system keeps its sound and importance, so
            // later changes here take effect only under a new channel id.
            mChannel.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.ootmessage),
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build());
            mChannel.enableVibration(false);

            // Register the channel with the system.
            mNotificationManager.createNotificationChannel(mChannel);
        }
    }
}
