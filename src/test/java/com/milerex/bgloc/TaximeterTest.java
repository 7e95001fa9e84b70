/*
 * Runs LocationService with a signed-in context and a running booking set up in Prefs, and feeds
 * it GPS fixes through the shadow LocationManager. It then reads the meters the service keeps in
 * Prefs: total, day and night kilometres, and day and night waiting seconds. drive moves a
 * simulated position by a given number of metres, advances the fix clock, posts the fix and then
 * runs five seconds of wakeups. nightWindow rewrites the night tariff window so that the same
 * clock falls inside or outside it. Between drives, each test changes RunningBookingStatus, the
 * window or the network, and checks the meters after each step.
 */
package com.milerex.bgloc;

import com.daltavel.citytaxisoftware.AppTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;

import com.daltavel.citytaxisoftware.StandInServer;
import com.milerex.bgloc.daltavelDataAccess.LocationData;
import com.pixplicity.easyprefs.library.Prefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * The taximeter as LocationService runs it: LocationManager fixes, the provider's wakeups, the
 * meters in Prefs. Fix times are simulated; the wakeups run on Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
public class TaximeterTest extends AppTest {
    private Application app;
    private ServiceController<LocationService> service;
    private double lat = 28.6;
    private double lng = 77.2;
    /**
     * Holds the wall-clock time of the last fix. Each drive adds its seconds, so the service sees
     * the intervals the test asks for rather than real elapsed time.
     */
    private long fixTime = System.currentTimeMillis();

    @Before
    public void setUp() throws Exception {
        app = (Application) StandInServer.signedIn();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Prefs.putInt("DriverStatus", 2);
        // Sets up booking 5 with status 2. The km test shows that no kilometres are counted until
        // the status is set to 3.
        Prefs.putInt("RunningBookingId", 5);
        Prefs.putInt("RunningBookingStatus", 2);
        Prefs.putString("RunningBookingIsNightTarriff", "1");
        // Starts outside the night window, so counting begins on the day meters.
        nightWindow(false);
        service = Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    /** A window across midnight that holds now, or one an hour ahead that doesn't. */
    static void nightWindow(boolean holdsNow) {
        Calendar now = Calendar.getInstance();
        String start, end;
        // Both windows wrap past midnight and leave out one hour that the current time is not in.
        // At 15:00 the window 12:00 to 11:00 misses only 11:00 to 12:00; at 09:00 the window 13:00
        // to 12:00 misses only 12:00 to 13:00.
        if (holdsNow) {
            boolean afternoon = now.get(Calendar.HOUR_OF_DAY) >= 12;
            start = afternoon ? "12:00" : "13:00";
            end = afternoon ? "11:00" : "12:00";
        } else {
            // Otherwise the window runs from one to two hours ahead, so now is outside it; at
            // 09:30, for example, it is 10:30 to 11:30.
            SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm");
            now.add(Calendar.HOUR_OF_DAY, 1);
            start = hhmm.format(now.getTime());
            now.add(Calendar.HOUR_OF_DAY, 1);
            end = hhmm.format(now.getTime());
        }
        Prefs.putString("RunningBookingNightStartTime", start);
        Prefs.putString("RunningBookingNightEndTime", end);
    }

    /** A fix the given metres north of the last, the given seconds later, then 5 s of wakeups. */
    private void drive(double metres, long seconds, float speed) {
        drive(metres, 0, seconds, speed);
    }

    private void drive(double north, double east, long seconds, float speed) {
        // 111195 m is one degree of latitude on a sphere of radius 6371 km, and a degree of
        // longitude shrinks by the cosine of the latitude. For example, 100 m north adds about
        // 0.000899 degrees of latitude.
        lat += north / 111195.0;
        lng += east / (111195.0 * Math.cos(Math.toRadians(lat)));
        fixTime += seconds * 1000;
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setSpeed(speed);
        fix.setAccuracy(5);
        fix.setTime(fixTime);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        run(5);
    }

    /** Runs the wakeups for the given seconds of Robolectric's clock. */
    private void run(int seconds) {
        for (int i = 0; i < seconds; i++) {
            // Each step moves the main looper's clock one second and runs what became due. It then
            // drains every other looper, so background work started by those wakeups finishes
            // within the same second.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
    }

    @Test
    public void kmCountOnlyWithTheGuestOnBoardSplitByDayAndNight() {
        // The first fix only sets a starting point. Then 200 m in 20 s at status 2 leaves the
        // total at 0.
        drive(0, 0, 10);
        drive(200, 20, 10);
        assertEquals(0.0, Prefs.getDouble("RunningTotalKm", 0), 0.0);

        Prefs.putInt("RunningBookingStatus", 3);
        // At status 3, 100 m in 10 s (10 m/s) adds 0.1 km to both the total and the day meter.
        drive(100, 10, 10);
        assertEquals(0.1, Prefs.getDouble("RunningTotalKm", 0), 0.001);
        assertEquals(0.1, Prefs.getDouble("RunningTotalDayKm", 0), 0.001);

        nightWindow(true);
        // With the window now holding, the 150 m go to the night meter, making the total 0.1 +
        // 0.15 = 0.25.
        drive(150, 10, 10);
        assertEquals(0.25, Prefs.getDouble("RunningTotalKm", 0), 0.001);
        assertEquals(0.15, Prefs.getDouble("RunningTotalNightKm", 0), 0.001);

        // a jump faster than 48 m/s counts as 48 m/s
        drive(400, 5, 10);
        // 400 m in 5 s is 80 m/s. At 48 m/s it counts 48 × 5 = 240 m, so the total becomes 0.25 +
        // 0.24 = 0.49.
        assertEquals(0.49, Prefs.getDouble("RunningTotalKm", 0), 0.001);

        // Status 4 stops the counting. The fix still moves DashboardLastLocLat past 28.608, north
        // of where the earlier 850 m had left it.
        Prefs.putInt("RunningBookingStatus", 4);
        drive(200, 20, 10);
        assertEquals(0.49, Prefs.getDouble("RunningTotalKm", 0), 0.001);
        assertTrue(Prefs.getDouble("DashboardLastLocLat", 0) > 28.608);
    }

    @Test
    public void jumpOf500mWithin30sIsCappedToo() {
        Prefs.putInt("RunningBookingStatus", 3);
        drive(0, 0, 10);
        // 700 m in 10 s, too soon for a route: counted at 48 m/s
        drive(700, 10, 10);
        // 48 m/s × 10 s = 480 m, the only distance counted after the zero-length first fix.
        assertEquals(0.48, Prefs.getDouble("RunningTotalKm", 0), 0.001);
    }

    @Test
    public void waitingCountsAtRestOnceArrived() {
        // Puts the booking in a waiting state that began a second ago. The two speed-0 drives give
        // the service fixes at rest before any waiting is measured.
        Prefs.putInt("RunningIsWaiting", 0);
        Prefs.putLong("RunningWaitingDateTimeStart", System.currentTimeMillis() - 1000);
        drive(0, 0, 0);
        drive(0, 5, 0);
        long day = Prefs.getLong("RunningTotalDayWaiting", 0);
        // Reads a day baseline first, so only the 60 s moved back by waitFor is checked, within 1
        // s.
        waitFor(60, 0);
        assertEquals(60, Prefs.getLong("RunningTotalDayWaiting", 0) - day, 1);

        // Inside the night window, the same 60 s go to the night waiting meter.
        nightWindow(true);
        long night = Prefs.getLong("RunningTotalNightWaiting", 0);
        waitFor(60, 0);
        assertEquals(60, Prefs.getLong("RunningTotalNightWaiting", 0) - night, 1);

        // Once the car moves at speed 8, a further 60 s adds nothing to night waiting.
        drive(40, 5, 8);
        night = Prefs.getLong("RunningTotalNightWaiting", 0);
        waitFor(60, 8);
        assertEquals(0, Prefs.getLong("RunningTotalNightWaiting", 0) - night, 1);
    }

    /**
     * Waiting is counted in wall-clock seconds, of which a test has few: the last waiting wakeup
     * is moved the given seconds back before the next one.
     */
    private void waitFor(long seconds, float speed) {
        // Pulling the stored last waiting time back makes the next wakeup see that many extra
        // seconds; waitFor(60, 0) subtracts 60000 ms, for example.
        Prefs.putLong("RunningWaitingLastDateTime", Prefs.getLong("RunningWaitingLastDateTime", 0) - seconds * 1000);
        // At speed 0 the fix stays put; with a speed, it moves 40 m north over 5 s.
        drive(speed > 0 ? 40 : 0, 5, speed);
    }

    @Test
    public void longJumpOfflineIsQueuedAndSettledByRouteOnceOnline() throws Exception {
        StandInServer.fresh();
        Prefs.putInt("RunningBookingStatus", 3);
        nightWindow(true);
        drive(0, 0, 10);
        drive(50, 5, 10);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Keeps the active network so it can be restored, then removes it so the device is offline
        // for the long jump.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // 990 m in a straight line, in 40 s: counted now, and queued for its route
        drive(700, 700, 40, 10);
        double counted = Prefs.getDouble("RunningTotalNightKm", 0);
        // The 50 m from before, plus about 990 m (700√2) counted as a straight line, gives 1.04
        // km. At 990/40 ≈ 25 m/s, this leg stays under the 48 m/s cap.
        assertEquals(1.04, counted, 0.002);
        LocationData queue = new LocationData(app);
        // While offline, the long leg is queued for booking 5 in the long-distance table.
        assertEquals(1, queue.getLongDistanceCalculation("5").size());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Runs thirty seconds of wakeups with the network back, then waits until booking 5's queue
        // is empty.
        run(30);
        StandInServer.await(() -> queue.getLongDistanceCalculation("5").isEmpty());
        // the stand-in's route runs along the grid: 1400 m, 410 m beyond the straight line
        assertEquals(counted + 0.41, Prefs.getDouble("RunningTotalNightKm", 0), 0.002);
        // Every counted metre fell inside the night window, so night km and total km must match
        // exactly.
        assertEquals(Prefs.getDouble("RunningTotalNightKm", 0), Prefs.getDouble("RunningTotalKm", 0), 1e-9);
    }
}
