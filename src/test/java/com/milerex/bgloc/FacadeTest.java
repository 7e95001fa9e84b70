/*
 * Checks BackgroundGeolocationFacade against a recording PluginDelegate. A dynamic proxy turns
 * every delegate call into a string in heard, and marks the calls that arrive off the main looper.
 * The tests start and stop the facade and drive by hand the LocationService it asks to start. They
 * also ask for the current location with fixes of different ages, and send cancel broadcasts to
 * see which ones reach the delegate. Prefs holds RunningBookingId 5, which decides which cancel is
 * passed on, and it also receives the last dashboard location.
 */
package com.milerex.bgloc;

import com.daltavel.citytaxisoftware.AppTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.milerex.bgloc.data.BackgroundLocation;
import com.daltavel.citytaxisoftware.TestSupport;
import com.pixplicity.easyprefs.library.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** BackgroundGeolocationFacade as LocationDashboard uses it. */
@RunWith(RobolectricTestRunner.class)
public class FacadeTest extends AppTest {
    private Application app;
    /**
     * Filled only by the proxy built in setUp. Tests compare entries by position, so the order of
     * delegate calls matters.
     */
    private final List<String> heard = new ArrayList<>();
    private BackgroundGeolocationFacade facade;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestSupport.prefs();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Booking 5 is the running booking; the cancel test relies on it to tell the matching
        // broadcast from the other one.
        Prefs.putInt("RunningBookingId", 5);
        // records each call with its arguments, and whether it came on the main thread
        PluginDelegate delegate = (PluginDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{PluginDelegate.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        String call = method.getName() + (args == null ? "" : Arrays.toString(args));
                        heard.add(Looper.myLooper() == Looper.getMainLooper() ? call : "off main: " + call);
                        return null;
                    }
                });
        facade = new BackgroundGeolocationFacade(app, delegate);
    }

    private LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Builds a GPS fix at a fixed point whose wall-clock time is age milliseconds in the past,
     * while its elapsed-realtime stamp is current, so only getTime carries the age. For example,
     * fix(3000) is timed three seconds before now.
     */
    private Location fix(long age) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(28.61);
        fix.setLongitude(77.21);
        fix.setTime(System.currentTimeMillis() - age);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }

    @Test
    public void serviceRunsAndFixesReachTheScreenOnTheMainThread() {
        facade.start();
        // Robolectric records the start request instead of running the service. The test therefore
        // builds LocationService from that intent itself and runs onCreate and onStartCommand.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1);
        shadowOf(locationManager()).simulateLocation(fix(0));
        // Idles every looper first, so work posted to the service's other threads runs. It then
        // idles the main looper, so results posted back to it are delivered.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        ShadowLooper.idleMainLooper();
        // These entries carry no off-main prefix, so the status change and the fix both arrived on
        // the main thread. The fix's latitude is also stored as DashboardLastLocLat.
        assertEquals("onServiceStatusChanged[1]", heard.get(0));
        assertTrue(heard.get(1), heard.get(1).startsWith("onLocationChanged"));
        assertEquals(28.61, Prefs.getDouble("DashboardLastLocLat", 0), 1e-9);

        // Stopping reports status 0 as the third call. The service controller is destroyed by hand
        // afterwards, since the test built it.
        facade.stop();
        ShadowLooper.idleMainLooper();
        assertEquals("onServiceStatusChanged[0]", heard.get(2));
        service.destroy();
    }

    @Test
    public void currentLocationOnlyWhileFresh() throws PluginException {
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(3000));
        // With the same arguments, a fix 3 s old is returned, while one 20 s old raises
        // PluginException.TIMEOUT, so the accepted age lies between the two.
        BackgroundLocation current = facade.getCurrentLocation(2000, 10000, true);
        assertEquals(77.21, current.getLongitude(), 1e-9);

        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(20000));
        try {
            facade.getCurrentLocation(2000, 10000, true);
            fail("a 20 s old fix is stale");
        } catch (PluginException e) {
            assertEquals(PluginException.TIMEOUT, e.getCode());
        }
    }

    @Test
    public void serverCancelOfTheRunningBookingReachesTheScreen() {
        Intent cancel = new Intent("SEND_BROADCAST_CANCELBOOKING_ACTION_FCM");
        // The first broadcast names booking 9, which is not the running booking 5, and must
        // produce no call.
        app.sendBroadcast(cancel.putExtra("NotifyCancelBookingId", "9").putExtra("NotifyCanclePnr", "P9"));
        // new Intent(cancel) copies the action and the extras; putExtra then replaces both extras
        // with booking 5's values.
        app.sendBroadcast(new Intent(cancel).putExtra("NotifyCancelBookingId", "5").putExtra("NotifyCanclePnr", "P5"));
        ShadowLooper.idleMainLooper();
        // Only the booking-5 cancel is forwarded, with its id and PNR as the arguments.
        assertEquals(Arrays.asList("onRunningBookingCanceled[5, P5]"), heard);

        // After destroy, a further broadcast adds nothing, so heard stays at the single earlier
        // call.
        facade.destroy();
        app.sendBroadcast(cancel);
        ShadowLooper.idleMainLooper();
        assertEquals(1, heard.size());
    }
}
