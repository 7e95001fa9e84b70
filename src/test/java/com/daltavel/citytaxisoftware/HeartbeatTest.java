/*
 * Drives the app's background entry points against a fresh dispatch server and a signed-in
 * context: the alarm receiver, the boot and low-battery broadcasts, the periodic worker and the
 * phone-state receiver. It then checks what each one reschedules, launches, keeps locally and
 * posts. Each test seeds preferences and the LocationData tables, triggers one entry point, and
 * waits on the server's recorded driver log, tracks and last locations. Server collections are
 * read under the server's monitor because replies arrive on other threads.
 */
package com.daltavel.citytaxisoftware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import androidx.work.Data;
import androidx.work.WorkerParameters;

import com.daltavel.citytaxisoftware.Activities.SplashScreen;
import com.daltavel.citytaxisoftware.CallBlock.Blocker;
import com.daltavel.citytaxisoftware.Reciver.AlarmReceiver;
import com.daltavel.citytaxisoftware.Services.WorkerServices;
import com.milerex.bgloc.daltavelDataAccess.LocationData;
import com.milerex.bgloc.daltavelModels.LocationModel;
import com.milerex.bgloc.daltavelUtils.Utils;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import standin.DispatchServer;

/** The background work: the alarm heartbeat, boot, low battery, the periodic worker, the call receiver. */
@RunWith(RobolectricTestRunner.class)
public class HeartbeatTest extends AppTest {
    Context ctx;
    DispatchServer server;
    LocationData ld;
    /**
     * Robolectric's view of the AlarmManager, used to peek at the scheduled heartbeat and to fire
     * it.
     */
    ShadowAlarmManager alarms;
    /**
     * Taken once per test instance, and every alarm bound and seeded time is measured from it; for
     * example, the first alarm must fall at or after now + 60000 ms.
     */
    long now = System.currentTimeMillis();

    @After
    public void tearDown() throws InterruptedException {
        idle(); // replies still on their way land here, not in the next test's database
    }

    @Before
    public void setUp() throws Exception {
        server = StandInServer.fresh();
        ctx = StandInServer.signedIn();
        ld = new LocationData(ctx);
        alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
        // DriverStatus and DriverName are read when log entries are composed, as the boot test's
        // expected text shows.
        Prefs.putInt("DriverStatus", 11);
        Prefs.putString("DriverName", "Ravi Kumar");
    }

    /** Trip 1003 under way, with a track, a queued log entry and an offline leg waiting. */
    void tripWithPendingData(long lastFix) {
        Prefs.putInt("RunningBookingId", 1003);
        Prefs.putInt("RunningBookingStatus", 3);
        Prefs.putDouble("DashboardLastLocLat", 18.55);
        Prefs.putDouble("DashboardLastLocLng", 73.78);
        // All three last-fix times take the same argument, so a caller makes the trip stale (now -
        // 240000, four minutes old) or fresh (now) in one place.
        Prefs.putLong("DashboardLastLocDateTime", lastFix);
        Prefs.putLong("SplashLastLocDateTime", lastFix);
        Prefs.putLong("RunningLastLocDateTime", lastFix);
        // Three track rows for booking 1003, each 0.001 degrees further in latitude and all
        // stamped with the same time.
        for (int i = 0; i < 3; i++) {
            LocationModel m = new LocationModel();
            m.setBookingID("1003");
            m.setLat(String.valueOf(18.55 + i * 0.001));
            m.setLng("73.78");
            m.setTime(String.valueOf(now));
            m.setJourneyStatus("3");
            ld.saveTrackingLocation(m);
        }
        // One queued driver-log row. The alarm test expects it at the server as "Trip: ..." and
        // the interval test expects it still queued locally.
        ld.saveDriverBroadcast(1003, "Trip", "Guest on board (Network : Flase)", Utils.getDDMMYYHHMMSSDate());
        // One offline long-distance row for 1003. A send empties
        // getLongDistanceCalculation("1003"), while a skipped send leaves a single row.
        ld.saveLongDistance(1003, 18.50, 73.80, 18.51, 73.81, 1000, "Day", Utils.getTrackingDate(), 7, 3000);
    }

    /**
     * Flattens each server log entry to "Title: Body", the form the tests compare against, copying
     * it under the server's monitor.
     */
    List<String> logBodies() {
        List<String> bodies = new ArrayList<>();
        synchronized (server) {
            for (JSONObject entry : server.driverLog) {
                bodies.add(entry.optString("Title") + ": " + entry.optString("Body"));
            }
        }
        return bodies;
    }

    /**
     * Fifteen rounds of advancing the main looper by 100 ms and sleeping 20 ms, about 1.5 s of
     * looper time and 0.3 s of wall time. This gives background replies time to arrive and a
     * chance to run their main-thread callbacks.
     */
    void idle() throws InterruptedException {
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    @Test
    public void alarmDeliveryRearmsRelaunchesLogsAndSendsWhatWaits() throws Exception {
        // SetAlarm with false arms the first heartbeat. The assert only bounds it from below, at
        // one minute past now.
        new AlarmReceiver().SetAlarm(ctx, false);
        ShadowAlarmManager.ScheduledAlarm first = alarms.peekNextScheduledAlarm();
        assertTrue(first.triggerAtTime >= now + 60000);
        // Seeding happens after the alarm is armed, with fixes four minutes old so the receiver
        // sees no recent location.
        tripWithPendingData(now - 240000);

        alarms.fireAlarm(first);
        // Idling lets the receiver's rearm and its activity start complete before they are
        // inspected.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alarms.peekNextScheduledAlarm().triggerAtTime >= now + 120000);
        Intent relaunch = shadowOf((Application) ctx).getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), relaunch.getComponent().getClassName());
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Waits until both local queues are drained and the server holds a last location for
        // driver 101 and a track for trip 1003.
        StandInServer.await(() -> ld.getDriverLogList().isEmpty() && ld.getLongDistanceCalculation("1003").isEmpty()
                && server.lastLocations.containsKey("101") && server.tracks.containsKey(1003));
        StandInServer.await(() -> logBodies().size() >= 2);
        List<String> log = logBodies();
        assertTrue(log.toString(), log.contains("Trip: Guest on board (Network : Flase)"));
        // The stale fix is what produces the "Schedule check no location after" entry.
        assertTrue(log.toString(), log.stream().anyMatch(e -> e.startsWith("AlarmService: Schedule check no location after : ")));
        synchronized (server) {
            assertEquals(2, server.tracks.get(1003).size());
        }
    }

    @Test
    public void withinItsIntervalNothingIsSentAgainAndAFreshFixNeitherRelaunchesNorLogs() throws Exception {
        tripWithPendingData(now);
        // Every last-sync time is 100 s old, which the receiver treats as inside its interval, so
        // none of the queued data may be sent.
        for (String key : new String[]{"DriverLastSyncDateTime", "RunningBookingLastSyncDateTime", "DriverLogLastSyncDateTime", "RunningBookingLongLastSyncDateTime"}) {
            Prefs.putLong(key, now - 100000);
        }
        // Calls onReceive directly with the alarm action instead of firing a scheduled alarm. The
        // idle that follows gives any send time to land before the asserts.
        new AlarmReceiver().onReceive(ctx, new Intent(ctx, AlarmReceiver.class).setAction(AlarmReceiver.ACTION_ALARM));
        idle();
        assertTrue(alarms.peekNextScheduledAlarm() != null);
        assertNull(shadowOf((Application) ctx).getNextStartedActivity());
        assertEquals(1, ld.getDriverLogList().size());
        assertEquals(1, ld.getLongDistanceCalculation("1003").size());
        synchronized (server) {
            assertTrue(server.driverLog.isEmpty() && server.tracks.isEmpty() && server.lastLocations.isEmpty());
        }
    }

    @Test
    public void bootStartsTheAlarmAndLogsTheSwitchOn() throws Exception {
        // The boot broadcast must both arm the alarm and start SplashScreen.
        ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alarms.peekNextScheduledAlarm() != null);
        assertEquals(SplashScreen.class.getName(), shadowOf((Application) ctx).getNextStartedActivity().getComponent().getClassName());
        StandInServer.await(() -> !logBodies().isEmpty());
        assertEquals("Device Switched On: Driver : Ravi Kumar Mode Online. (Boot Complete)", logBodies().get(0));
    }

    @Test
    public void lowBatteryIsLogged() throws Exception {
        ctx.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        StandInServer.await(() -> !logBodies().isEmpty());
        assertEquals("Receiver: Device Battery Low", logBodies().get(0));
    }

    @Test
    public void periodicWorkerRestartsADeadChainAndSendsWhatWaits() throws Exception {
        ld.saveDriverBroadcast(0, "Apps Start", "resumed (Network : Flase)", Utils.getDDMMYYHHMMSSDate());
        // Builds WorkerParameters by hand with an Id input of "0", so the worker runs without
        // WorkManager.
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), new Data.Builder().putString("Id", "0").build(),
                Collections.<String>emptyList(), new WorkerParameters.RuntimeExtras(), 0, null, null, null, null, null);
        // doWork runs on this thread. Afterwards an alarm must be armed again and the queued "Apps
        // Start" row sent.
        new WorkerServices(ctx, params).doWork();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alarms.peekNextScheduledAlarm() != null);
        StandInServer.await(() -> !logBodies().isEmpty());
        assertEquals("Apps Start: resumed (Network : Flase)", logBodies().get(0));
    }

    @Test
    public void ringingCallReachesTheBlockerWithNoTaskRunning() {
        Intent ringing = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
        // The first receiver registered for a ringing phone-state broadcast must be Blocker. The
        // test passes if sending and processing the broadcast throws nothing.
        assertEquals(Blocker.class.getName(), shadowOf((Application) ctx).getReceiversForIntent(ringing).get(0).getClass().getName());
        ctx.sendBroadcast(ringing);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
