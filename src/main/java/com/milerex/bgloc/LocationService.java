/*
 * Keeps one location provider alive inside a foreground service and fans its callbacks out to
 * facades. The static start and stop methods set sRunning and send the start or stop intent.
 * onCreate builds the notification, creates and configures the provider, and makes the service its
 * delegate; each start command then calls the provider's onStart. Facades register through attach
 * and detach on a static set that outlives any one service instance, so they may attach before the
 * service exists. Each provider callback is passed to every attached delegate on the thread the
 * provider calls from.
 */
package com.milerex.bgloc;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.milerex.bgloc.data.BackgroundActivity;
import com.milerex.bgloc.data.BackgroundLocation;
import com.milerex.bgloc.data.DAOFactory;
import com.milerex.bgloc.provider.LocationProvider;
import com.milerex.bgloc.provider.ProviderDelegate;
import com.milerex.bgloc.provider.RawLocationProvider;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Runs the location provider in the foreground while the driver is on duty (DriverStatus above
 * 0) or a trip runs, and hands what it reports to every facade attached. It stops itself on a
 * wakeup that finds neither.
 */
public class LocationService extends Service implements ProviderDelegate {
    // the channel PrefsApplication creates
    private static final String CHANNEL_ID = "broadcastservice";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Volatile so a read from any thread sees the last write. start sets it true before the
     * service exists, so isRunning answers true at once; stop, onDestroy and the self-stop in
     * onActivityWakeUp clear it.
     */
    private static volatile boolean sRunning = false;
    /**
     * Copy-on-write, so the dispatch loops iterate a snapshot and a delegate may attach or detach
     * during a callback without a ConcurrentModificationException. Adding the same delegate twice
     * keeps one entry.
     */
    private static final Set<ProviderDelegate> sDelegates = new CopyOnWriteArraySet<>();

    private LocationProvider mProvider;

    static boolean isRunning() {
        return sRunning;
    }

    static void start(Context context) {
        sRunning = true;
        ContextCompat.startForegroundService(context, new Intent(context, LocationService.class));
    }

    static void stop(Context context) {
        sRunning = false;
        context.stopService(new Intent(context, LocationService.class));
    }

    static void attach(ProviderDelegate delegate) {
        sDelegates.add(delegate);
    }

    static void detach(ProviderDelegate delegate) {
        sDelegates.remove(delegate);
    }

    /** On duty or on a trip: the only states the engine runs in. */
    static boolean isNeeded() {
        // Prefs.getInt falls back to 0, so unset keys count as off duty with no trip. Example:
        // after BookingClosing clears a trip it writes DriverStatus 11 and RunningBookingId 0, and
        // 11 > 0 still keeps the service needed.
        return Prefs.getInt("DriverStatus", 0) > 0 || Prefs.getInt("RunningBookingId", 0) > 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sRunning = true;
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle("Tracking location")
                .setOngoing(true)
                .build();
        try {
            startForeground(NOTIFICATION_ID, notification);
        } catch (RuntimeException e) {
            // without the location permission, or when started from the background: tracked
            // while the app is in front only
            Log.d("LocationService", "Not in the foreground : " + e.toString());
        }
        mProvider = new RawLocationProvider(this);
        mProvider.onCreate();
        mProvider.onConfigure(DAOFactory.createConfigurationDAO(this).retrieveConfiguration());
        mProvider.setDelegate(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on every start request, so each call to start reaches the provider's onStart
        // again while the service lives.
        mProvider.onStart();
        // START_STICKY asks the system to recreate the service after it is killed. The intent,
        // which may then be null, is not read here.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        sRunning = false;
        mProvider.onDestroy();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onLocation(BackgroundLocation location) {
        for (ProviderDelegate delegate : sDelegates) {
            delegate.onLocation(location);
        }
    }

    @Override
    public void onActivityWakeUp() {
        // stopSelf leads to onDestroy, which also clears sRunning and destroys the provider. In
        // this case the delegates are not told of the wakeup.
        if (!isNeeded()) {
            sRunning = false;
            stopSelf();
            return;
        }
        for (ProviderDelegate delegate : sDelegates) {
            delegate.onActivityWakeUp();
        }
    }

    @Override
    public void onStationary(BackgroundLocation location) {
        for (ProviderDelegate delegate : sDelegates) {
            delegate.onStationary(location);
        }
    }

    @Override
    public void onActivity(BackgroundActivity activity) {
        for (ProviderDelegate delegate : sDelegates) {
            delegate.onActivity(activity);
        }
    }

    @Override
    public void onError(PluginException error) {
        for (ProviderDelegate delegate : sDelegates) {
            delegate.onError(error);
        }
    }
}
