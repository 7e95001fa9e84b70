/*
 * Checks where SplashScreen routes at start for each stored state: signed out, signed in, a
 * sign-in kept in the older local store, a running or closing trip, and a denied permission. Each
 * test resets the server and grants permissions in setUp, prepares Prefs or local data, runs
 * SplashScreen through start, and reads the activity it started. Server collections are read
 * inside synchronized(server) because the server's threads write them, and StandInServer.await
 * polls for results that arrive after an asynchronous reply.
 */
package com.daltavel.citytaxisoftware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.daltavel.citytaxisoftware.Activities.HomeActivity;
import com.daltavel.citytaxisoftware.Activities.LocationDashboard;
import com.daltavel.citytaxisoftware.Activities.SplashScreen;
import com.daltavel.citytaxisoftware.Activities.TotalFare;
import com.daltavel.citytaxisoftware.Activities.UserDashboard;
import com.gun0912.tedpermission.TedPermissionActivity;
import com.milerex.bgloc.daltavelDataAccess.UserLocalDAO;
import com.pixplicity.easyprefs.library.Prefs;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import standin.DispatchServer;

/** The start route: SplashScreen, once the permissions are granted, opens the screen the state asks for. */
@RunWith(RobolectricTestRunner.class)
public class StartRouteTest extends AppTest {
    Context ctx;
    DispatchServer server;

    @Before
    public void setUp() throws Exception {
        // The server is reset before Prefs are set up, so no driver or log from an earlier test is
        // seen.
        server = StandInServer.fresh();
        ctx = permitted();
    }

    /** Prefs set up, and the permissions SplashScreen asks for granted. */
    static Context permitted() {
        // TestSupport.prefs returns the application, so the cast to Application below holds.
        Context ctx = TestSupport.prefs();
        shadowOf((Application) ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS, Manifest.permission.WAKE_LOCK);
        return ctx;
    }

    /**
     * Starts SplashScreen and returns the screen it opened. With the permissions granted it routes
     * in onCreate and finishes (or its task is cleared), after which the system calls only onDestroy.
     */
    static Intent start(Intent intent) {
        // Only create and destroy run, with no start or resume. getNextStartedActivity removes the
        // intent it returns, so each call sees only what this start opened, or null.
        Robolectric.buildActivity(SplashScreen.class, intent).create().destroy();
        return shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static String screen(Intent next) {
        return next.getComponent().getClassName();
    }

    @Test
    public void signedOutGoesToSignInAndSignedInToTheDashboard() {
        // Empty Prefs route to HomeActivity; once signed in, the same start opens UserDashboard.
        // The test gives no location fix, and the lat extra is "0.0".
        assertEquals(HomeActivity.class.getName(), screen(start(null)));
        StandInServer.signedIn();
        Intent next = start(null);
        assertEquals(UserDashboard.class.getName(), screen(next));
        assertEquals("0.0", next.getStringExtra("lat"));
    }

    @Test
    public void appUpdateIsReportedAndStoredOnceTheServerAccepts() throws Exception {
        StandInServer.signedIn();
        start(null);
        // CurrentVersion becomes "1.0" only after the reply, so this await also waits for the
        // server to record AppVersion as the release plus " (1.0)".
        StandInServer.await(() -> "1.0".equals(Prefs.getString("CurrentVersion", "")));
        synchronized (server) {
            assertEquals(android.os.Build.VERSION.RELEASE + " (1.0)", server.drivers.get("101").getString("AppVersion"));
        }
    }

    @Test
    public void legacySignInIsCarriedOver() {
        // The sign-in sits only in UserLocalDAO and the default shared preferences. The asserts
        // show it copied into Prefs: DriverId 101 from the user record, OrgId 1 from GlobalOrgId,
        // and DriverStatus 11.
        new UserLocalDAO(ctx).saveUser("CABS01", "101", "Ravi Kumar", "", "", "9800000001", "", "", "", "", "", "Sedan", "MH12AB1234");
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("GlobalOrgId", "1").putString("DomainName", "cabs.example").commit();
        assertEquals(UserDashboard.class.getName(), screen(start(null)));
        assertEquals(101, Prefs.getInt("DriverId", 0));
        assertEquals(1, Prefs.getInt("OrgId", 0));
        assertEquals(11, Prefs.getInt("DriverStatus", 0));
        assertEquals("Ravi Kumar", Prefs.getString("DriverName", ""));
    }

    @Test
    public void runningTripIsResumedAndLogged() throws Exception {
        StandInServer.signedIn();
        // A running booking at status 3 opens LocationDashboard with the booking id and sets
        // RunningIsResume to 1. Setting RunningBookingClosePage to 1 then makes the next start
        // open TotalFare instead.
        Prefs.putInt("RunningBookingId", 1003);
        Prefs.putInt("RunningBookingStatus", 3);
        ctx.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        Intent next = start(null);
        assertEquals(LocationDashboard.class.getName(), screen(next));
        assertEquals(1003, next.getIntExtra("RunningBookingId", 0));
        assertEquals(1, Prefs.getInt("RunningIsResume", 0));
        StandInServer.await(() -> logged("Apps Start"));
        Prefs.putInt("RunningBookingClosePage", 1);
        assertEquals(TotalFare.class.getName(), screen(start(null)));
    }

    @Test
    public void aDeniedPermissionEndsTheSplashAndItsCountdown() throws Exception {
        // Only READ_PHONE_STATE is denied, so SplashScreen's first started activity is
        // TedPermissionActivity's request.
        shadowOf((Application) ctx).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(18.5362);
        fix.setLongitude(73.894);
        shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        Intent ask = shadowOf((Application) ctx).getNextStartedActivity();
        TedPermissionActivity asking = Robolectric.buildActivity(TedPermissionActivity.class, ask).setup().get();
        // Removed from the queue, so the last assert sees only what starts after the denial.
        shadowOf((Application) ctx).getNextStartedActivity(); // the platform's permission prompt
        // Delivering the denial finishes the splash. After destroy, 31 s of looper time pass and
        // no screen may be started.
        asking.onRequestPermissionsResult(10, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(splash.get().isFinishing());
        splash.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertNull(shadowOf((Application) ctx).getNextStartedActivity());
    }

    /**
     * Only the first entry with the title is checked: it counts if its Body contains "Status : 3",
     * and a later entry with that title is never looked at.
     */
    private boolean logged(String title) {
        synchronized (server) {
            for (JSONObject entry : server.driverLog) {
                if (title.equals(entry.optString("Title"))) {
                    return entry.optString("Body").contains("Status : 3");
                }
            }
            return false;
        }
    }
}
