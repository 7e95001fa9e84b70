package com.daltavel.citytaxisoftware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;

import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.daltavel.citytaxisoftware.Reciver.AlarmReceiver;
import com.daltavel.citytaxisoftware.Services.WorkerServices;
import com.milerex.bgloc.daltavelDataAccess.LocationData;
import com.milerex.bgloc.daltavelUtils.Utils;
import com.pixplicity.easyprefs.library.Prefs;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import standin.DispatchServer;

/** The heartbeat: the AlarmReceiver chain and the periodic worker behind it. */
@RunWith(RobolectricTestRunner.class)
public class HeartbeatTest {
    private Application app;
    private DispatchServer server;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.fresh();
        app = (Application) StandInServer.signedIn();
        Prefs.putInt("DriverStatus", 11);
        Prefs.putString("DriverName", "Ravi Kumar");
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @After
    public void tearDown() throws Exception {
        // WorkManager's start-up work has to end before reset closes its database
        WorkManager.getInstance(app).getWorkInfosForUniqueWork("MyUniqueWorkName").get();
        TestSupport.reset();
    }

    @AfterClass
    public static void freePort() {
        StandInServer.stop();
    }

    private ShadowAlarmManager.ScheduledAlarm nextAlarm() {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        return alarm;
    }

    @Test
    public void alarmPostsTheLivePositionAndThePendingLogThenArmsTheNext() throws Exception {
        Prefs.putDouble("DashboardLastLocLat", 18.53);
        Prefs.putDouble("DashboardLastLocLng", 73.89);
        Prefs.putLong("DashboardLastLocDateTime", System.currentTimeMillis());
        new LocationData(app).saveDriverBroadcast(0, "Receiver", "Device Battery Low (Network : Flase)", Utils.getDDMMYYHHMMSSDate());

        new AlarmReceiver().SetAlarm(app, false);
        alarms.fireAlarm(nextAlarm());
        ShadowLooper.idleMainLooper();
        StandInServer.await(() -> new LocationData(app).getDriverLogList().isEmpty());
        synchronized (server) {
            assertEquals("18.53", server.lastLocations.get("101").getString("latitude"));
            assertEquals("Device Battery Low (Network : Flase)", server.driverLog.get(0).getString("Body"));
        }
        long inTwoMinutes = System.currentTimeMillis() + 120000;
        assertTrue(Math.abs(nextAlarm().triggerAtTime - inTwoMinutes) < 5000);
    }

    @Test
    public void workerReArmsAStaleAlarm() throws Exception {
        List<WorkInfo> scheduled = WorkManager.getInstance(app).getWorkInfosForUniqueWork("MyUniqueWorkName").get();
        assertTrue(scheduled.get(0).getTags().contains(WorkerServices.class.getName()));

        Prefs.putLong("AlarmReceiverLastSyncDateTime", System.currentTimeMillis() - 600000);
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), new Data.Builder().putString("Id", "0").build(),
                Collections.<String>emptyList(), new WorkerParameters.RuntimeExtras(), 0, Runnable::run,
                null, null, null, null);
        new WorkerServices(app, params).doWork();
        ShadowLooper.idleMainLooper();
        assertTrue(System.currentTimeMillis() - Prefs.getLong("AlarmReceiverLastSyncDateTime", 0) < 5000);
        assertTrue(nextAlarm().triggerAtTime > System.currentTimeMillis() + 50000);
    }
}
