/*
 * Registers itself as listener for the GPS and network providers on a private HandlerThread and
 * drives three self-reposting loops on that same thread. onCreate must run before onStart, which
 * needs the thread's looper and the Config set by onConfigure; onStop unregisters and cancels the
 * loops, and onDestroy also ends the thread. onLocationChanged filters fixes and stores the
 * accepted one in lastFix and in Prefs, and the loops hand lastFix to the inherited handlers.
 */
package com.milerex.bgloc.provider;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

import com.pixplicity.easyprefs.library.Prefs;

/**
 * Fixes from Android's LocationManager: GPS, with a network fix used only while GPS has given
 * none for 10 s. Fixes arrive, and the 2 s, 5 s and 30 s wakeups run, on the provider's own
 * thread, never on the main one.
 */
public class RawLocationProvider extends AbstractLocationProvider implements LocationListener {
    private static final long LOCATION_WAKEUP = 2000;
    private static final long ACTIVITY_WAKEUP = 5000;
    private static final long SERVICE_WAKEUP = 30000;
    private static final long GPS_FALLBACK_AFTER = 10000;

    private final LocationManager locationManager;
    private HandlerThread wakeupThread;
    private Handler wakeupHandler;
    private volatile Location lastFix;
    private Location lastWakeupFix;
    /**
     * Starting 10 s in the past lets network fixes through before any GPS fix: 3000 ms after boot,
     * 3000 - (-10000) = 13000, which is not under 10000.
     */
    private long lastGpsFixAt = -GPS_FALLBACK_AFTER;
    private boolean isStarted = false;

    public RawLocationProvider(Context context) {
        super(context);
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        wakeupThread = new HandlerThread("LocationWakeups");
        wakeupThread.start();
        wakeupHandler = new Handler(wakeupThread.getLooper());
    }

    @Override
    public void onStart() {
        // A second start would register the listener again and double-post each loop.
        if (isStarted) {
            return;
        }
        isStarted = true;
        try {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                // Only providers the device has, since requesting an unknown one throws
                // IllegalArgumentException.
                if (locationManager.getAllProviders().contains(provider)) {
                    locationManager.requestLocationUpdates(provider, mConfig.getInterval(), mConfig.getDistanceFilter(), this, wakeupThread.getLooper());
                }
            }
        } catch (SecurityException e) {
            handleSecurityException(e);
        }
        // Each runnable reposts itself after running, so its period is its delay plus the time its
        // work takes.
        wakeupHandler.postDelayed(locationWakeup, LOCATION_WAKEUP);
        wakeupHandler.postDelayed(activityWakeup, ACTIVITY_WAKEUP);
        wakeupHandler.postDelayed(serviceWakeup, SERVICE_WAKEUP);
    }

    @Override
    public void onStop() {
        if (!isStarted) {
            return;
        }
        isStarted = false;
        locationManager.removeUpdates(this);
        // A null token removes every posted runnable, ending all three loops.
        wakeupHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        onStop();
        wakeupThread.quitSafely();
        super.onDestroy();
    }

    /**
     * Every fix used is kept as the dashboard's last position, which the alarm, the boot log, the
     * live-location upload and the screens read.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
            lastGpsFixAt = SystemClock.elapsedRealtime();
        } else if (SystemClock.elapsedRealtime() - lastGpsFixAt < GPS_FALLBACK_AFTER) {
            return;
        }
        lastFix = location;
        Prefs.putDouble("DashboardLastLocLat", location.getLatitude());
        Prefs.putDouble("DashboardLastLocLng", location.getLongitude());
        Prefs.putLong("DashboardLastLocDateTime", System.currentTimeMillis());
        handleLocation(location);
    }

    /** The taximeter gets each new fix once; with no new fix since the last wakeup it is skipped. */
    private final Runnable locationWakeup = new Runnable() {
        @Override
        public void run() {
            Location fix = lastFix;
            try {
                // Reference comparison: the same Location object is never handed on twice, while a
                // new fix with equal coordinates is.
                if (fix != null && fix != lastWakeupFix) {
                    lastWakeupFix = fix;
                    handleLocationWakeupPerTwoSec(fix);
                }
            } catch (Exception ex) {
                Log.d("LocationWakeup", "Location wakeup error : " + ex.toString());
            }
            // Reposted outside the try so a failing handler does not end the loop.
            wakeupHandler.postDelayed(this, LOCATION_WAKEUP);
        }
    };

    /** Waiting and riding need a speed, so they wait for the first fix. */
    private final Runnable activityWakeup = new Runnable() {
        @Override
        public void run() {
            // Stamped before the fix check, so the time moves on even while no fix has come.
            Prefs.putLong("ActivityLastSyncDateTime", System.currentTimeMillis());
            Location fix = lastFix;
            try {
                if (fix != null) {
                    handleActivityWakeupPerFiveSec(fix);
                }
            } catch (Exception ex) {
                Log.d("LocationWakeup", "Activity wakeup error : " + ex.toString());
            }
            wakeupHandler.postDelayed(this, ACTIVITY_WAKEUP);
        }
    };

    private final Runnable serviceWakeup = new Runnable() {
        @Override
        public void run() {
            Prefs.putLong("ServiceLastSyncDateTime", System.currentTimeMillis());
            handleServiceWakeupPerThirtySec();
            wakeupHandler.postDelayed(this, SERVICE_WAKEUP);
        }
    };
}
