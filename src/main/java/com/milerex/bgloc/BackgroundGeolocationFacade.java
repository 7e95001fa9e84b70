/*
 * providerDelegate is attached to LocationService while a screen is active and detached on pause
 * or destroy. Each engine callback is re-posted to mMainHandler and forwarded to the
 * PluginDelegate method of matching meaning. The cancel receiver is registered on the application
 * context in the constructor and must be released by destroy. getCurrentLocation works without the
 * service, combining the last known fixes with one optional single request.
 */
package com.milerex.bgloc;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;
import androidx.core.os.CancellationSignal;
import androidx.core.util.Consumer;

import com.milerex.bgloc.data.BackgroundActivity;
import com.milerex.bgloc.data.BackgroundLocation;
import com.milerex.bgloc.provider.ProviderDelegate;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * A screen's handle on the location engine: starts and stops LocationService, and passes what
 * the engine reports to the screen's PluginDelegate on the main thread, while attached (from
 * start or resume until pause or destroy). From construction to destroy it also listens for
 * the server's cancel of the running booking.
 */
public class BackgroundGeolocationFacade {
    /**
     * The same action MyFirebaseMessagingService uses for its cancel broadcast.
     */
    public static final String ACTION_CANCEL_BOOKING = "SEND_BROADCAST_CANCELBOOKING_ACTION_FCM";

    private final Context mContext;
    private final PluginDelegate mDelegate;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mCancelReceiverRegistered;

    public BackgroundGeolocationFacade(Context context, PluginDelegate delegate) {
        // The application context keeps the registration from being tied to an activity, so only
        // destroy removes it.
        mContext = context.getApplicationContext();
        mDelegate = delegate;
        // Not exported: only broadcasts sent from this app reach the receiver.
        ContextCompat.registerReceiver(mContext, cancelReceiver, new IntentFilter(ACTION_CANCEL_BOOKING), ContextCompat.RECEIVER_NOT_EXPORTED);
        // The flag lets destroy unregister once. A second unregisterReceiver on the same receiver
        // would throw IllegalArgumentException.
        mCancelReceiverRegistered = true;
    }

    public boolean isRunning() {
        return LocationService.isRunning();
    }

    public void start() {
        // Attaching happens even when the service already runs, so start also reconnects a screen
        // to a running service.
        LocationService.attach(providerDelegate);
        // A missing permission is reported as authorization 0, but start still goes on to start
        // the service.
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            postToDelegate(new Runnable() {
                @Override
                public void run() {
                    mDelegate.onAuthorizationChanged(0);
                }
            });
        }
        // Status 1 is posted only when this call started the service, and stop posts 0 only when
        // it stopped one.
        if (!LocationService.isRunning()) {
            LocationService.start(mContext);
            postServiceStatus(1);
        }
    }

    public void stop() {
        if (LocationService.isRunning()) {
            LocationService.stop(mContext);
            postServiceStatus(0);
        }
    }

    public void pause() {
        LocationService.detach(providerDelegate);
    }

    public void resume() {
        LocationService.attach(providerDelegate);
    }

    /**
     * Leaves the service running while the driver is on duty or a trip runs.
     */
    public void destroy() {
        LocationService.detach(providerDelegate);
        if (mCancelReceiverRegistered) {
            mContext.unregisterReceiver(cancelReceiver);
            mCancelReceiverRegistered = false;
        }
        // The service is stopped here only when LocationService reports it is not needed.
        if (!LocationService.isNeeded()) {
            stop();
        }
    }

    /**
     * The newest known fix (GPS, and network too unless high accuracy is asked) if it is at most
     * maximumAge ms old. Otherwise, off the main thread, waits up to timeout ms for a new fix; on
     * the main thread it never waits. Throws when no fix is had.
     */
    public BackgroundLocation getCurrentLocation(int timeout, long maximumAge, boolean enableHighAccuracy) throws PluginException {
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        // GPS is providers[0] in both cases, so the wait below always asks GPS.
        String[] providers = enableHighAccuracy
                ? new String[]{LocationManager.GPS_PROVIDER}
                : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
        try {
            Location newest = null;
            for (String provider : providers) {
                Location known = locationManager.getLastKnownLocation(provider);
                // The later fix wins: GPS at time 100 and network at time 150 gives the network
                // fix.
                if (known != null && (newest == null || known.getTime() > newest.getTime())) {
                    newest = known;
                }
            }
            // With maximumAge 60000, a fix 30 s old is returned, while one 90 s old leads to a new
            // request.
            if (newest != null && System.currentTimeMillis() - newest.getTime() <= maximumAge) {
                return new BackgroundLocation(null, newest);
            }
            // Waiting on the main thread would block its looper, so there it skips straight to the
            // exception at the end.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                final Location[] fix = new Location[1];
                final CountDownLatch latch = new CountDownLatch(1);
                CancellationSignal cancel = new CancellationSignal();
                // This executor runs the consumer on whatever thread delivers it, so fix and the
                // latch are set without another hop.
                LocationManagerCompat.getCurrentLocation(locationManager, providers[0], cancel, new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        command.run();
                    }
                }, new Consumer<Location>() {
                    @Override
                    public void accept(Location location) {
                        // The location can be null when none was had; the check below then fails.
                        fix[0] = location;
                        latch.countDown();
                    }
                });
                // await returns false on timeout, so both the timeout case and a null fix fall
                // through.
                if (latch.await(timeout, TimeUnit.MILLISECONDS) && fix[0] != null) {
                    return new BackgroundLocation(null, fix[0]);
                }
                // This drops the pending request so it cannot deliver after the method has
                // returned.
                cancel.cancel();
            }
        } catch (SecurityException e) {
            // A missing location permission ends here with code 1000 instead of the timeout code.
            throw new PluginException(e.getMessage(), e, 1000);
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and the call then ends with the timeout exception
            // below.
            Thread.currentThread().interrupt();
        }
        throw new PluginException("No location newer than " + maximumAge + " ms", PluginException.TIMEOUT);
    }

    public static void showLocationSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Starting an activity from a non-activity context requires NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Every delegate call goes through here, so PluginDelegate runs on the main thread whichever
     * thread the service reports from.
     */
    private void postToDelegate(Runnable runnable) {
        mMainHandler.post(runnable);
    }

    private void postServiceStatus(final int status) {
        postToDelegate(new Runnable() {
            @Override
            public void run() {
                mDelegate.onServiceStatusChanged(status);
            }
        });
    }

    /** SplashScreen sends it for the running booking; a cancel of any other booking is ignored. */
    private final BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int bookingId;
            try {
                // A missing or non-numeric extra makes parseInt throw NumberFormatException, so
                // the broadcast is ignored.
                bookingId = Integer.parseInt(intent.getStringExtra("NotifyCancelBookingId"));
            } catch (NumberFormatException e) {
                return;
            }
            // bookingId > 0 keeps an id of 0 from matching when no booking is running, since the
            // stored default is 0.
            if (bookingId > 0 && bookingId == Prefs.getInt("RunningBookingId", 0)) {
                // Without postToDelegate this is still on the main thread, because a receiver
                // registered without a handler runs there.
                mDelegate.onRunningBookingCanceled(bookingId, intent.getStringExtra("NotifyCanclePnr"));
            }
        }
    };

    /**
     * Each callback captures its argument as final and hands it to the main handler. onStationary
     * maps to onStationaryChanged and onActivity to onActivityChanged.
     */
    private final ProviderDelegate providerDelegate = new ProviderDelegate() {
        @Override
        public void onLocation(final BackgroundLocation location) {
            postToDelegate(new Runnable() {
                @Override
                public void run() {
                    mDelegate.onLocationChanged(location);
                }
            });
        }

        @Override
        public void onActivityWakeUp() {
            postToDelegate(new Runnable() {
                @Override
                public void run() {
                    mDelegate.onActivityWakeUp();
                }
            });
        }

        @Override
        public void onStationary(final BackgroundLocation location) {
            postToDelegate(new Runnable() {
                @Override
                public void run() {
                    mDelegate.onStationaryChanged(location);
                }
            });
        }

        @Override
        public void onActivity(final BackgroundActivity activity) {
            postToDelegate(new Runnable() {
                @Override
                public void run() {
                    mDelegate.onActivityChanged(activity);
                }
            });
        }

        @Override
        public void onError(final PluginException error) {
            postToDelegate(new Runnable() {
                @Override
                public void run() {
                    mDelegate.onError(error);
                }
            });
        }
    };
}
