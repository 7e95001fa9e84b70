package com.daltavel.citytaxisoftware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.daltavel.citytaxisoftware.Activities.LocationDashboard;
import com.daltavel.citytaxisoftware.Activities.TotalFare;
import com.milerex.bgloc.LocationService;
import com.milerex.bgloc.daltavelDataAccess.BookingLocalDao;
import com.milerex.bgloc.daltavelDataAccess.BookingRemoteDAO;
import com.milerex.bgloc.daltavelUtils.Utils;
import com.pixplicity.easyprefs.library.Prefs;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import standin.DispatchServer;

/** A trip on LocationDashboard, with GPS fixes fed to the location engine, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TripTest {
    Application app;
    DispatchServer server;
    ActivityController<LocationDashboard> screen;
    ServiceController<LocationService> service;
    double lat = 18.5362, lng = 73.8940;
    long fixTime = System.currentTimeMillis();

    @Before
    public void setUp() throws Exception {
        server = StandInServer.fresh();
        app = (Application) StandInServer.signedIn();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        new BookingLocalDao(app).saveBooking(new BookingRemoteDAO().getBookingList(Utils.domainServiceName(app), "1", "1", "0", "101", "", "", "1", "0"));
    }

    @After
    public void tearDown() {
        if (screen != null) screen.pause().stop().destroy();
        if (service != null) service.destroy();
        TestSupport.reset();
    }

    @AfterClass
    public static void freePort() {
        StandInServer.stop();
    }

    /** The trip screen of the given booking, at the given status, once its map is ready. */
    LocationDashboard open(int bookingId, int status) throws Exception {
        Prefs.putInt("RunningBookingId", bookingId);
        Prefs.putString("RunningBookingPNR", "CT" + bookingId);
        Prefs.putInt("RunningBookingStatus", status);
        Prefs.putInt("DriverStatus", status);
        Prefs.putInt("RunningBookingClosePage", 0);
        fix(0, 0);
        screen = Robolectric.buildActivity(LocationDashboard.class).setup();
        final View finish = screen.get().findViewById(R.id.btnFinish);
        StandInServer.await(() -> shadowOf(finish).getOnClickListener() != null);
        return screen.get();
    }

    /** A GPS fix the given metres north and east of the last, 10 s after it, then 5 s of wakeups. */
    void fix(double north, double east) {
        lat += north / 111195.0;
        lng += east / (111195.0 * Math.cos(Math.toRadians(lat)));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setSpeed(north + east > 0 ? 10 : 0);
        fix.setAccuracy(5);
        fixTime += 10000;
        fix.setTime(fixTime);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        run(5);
    }

    void run(int seconds) {
        for (int i = 0; i < seconds; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
        }
    }

    void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps "Yes" of the latest "Are You Sure ?" box. */
    void yes() {
        Dialog box = ShadowDialog.getLatestDialog();
        assertEquals("Are You Sure ?", ((TextView) box.findViewById(R.id.text_msg)).getText().toString());
        click(box.findViewById(R.id.accept));
    }

    void type(Dialog d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
    }

    @Test
    public void runATrip() throws Exception {
        service = Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        LocationDashboard ld = open(1002, 1);
        click(ld.findViewById(R.id.btnat_pickup));
        yes();
        assertEquals(2, Prefs.getInt("RunningBookingStatus", 0));
        // the pickup (20/12 11:00) is days ahead: waiting starts only after it and the grace
        assertTrue(Prefs.getLong("RunningWaitingDateTimeStart", 0) > System.currentTimeMillis() + 86400000L);
        StandInServer.await(() -> server.lastLocations.containsKey("101"));
        synchronized (server) {
            assertEquals("2", server.lastLocations.get("101").getString("strone"));
        }

        click(ld.findViewById(R.id.btn_with_guest));
        yes();
        Dialog otp = ShadowDialog.getLatestDialog();
        click(otp.findViewById(R.id.btn_submitcode));
        assertEquals("Please Enter OTP Code.", ShadowToast.getTextOfLatestToast());
        type(otp, R.id.txt_VerificationCode, "1111");
        click(otp.findViewById(R.id.btn_submitcode));
        assertEquals("Sorry OTP Code Not Match!", ShadowToast.getTextOfLatestToast());
        type(otp, R.id.txt_VerificationCode, "5824");
        click(otp.findViewById(R.id.btn_submitcode));
        assertEquals(3, Prefs.getInt("RunningBookingStatus", 0));
        Dialog startKm = ShadowDialog.getLatestDialog();
        type(startKm, R.id.edt_emailida, "1500");
        click(startKm.findViewById(R.id.btn_submitforgotpassword));
        assertEquals(1500.0, Prefs.getDouble("RunningStartKm", 0), 0);

        for (int i = 0; i < 4; i++) fix(100, 0);
        double km = Prefs.getDouble("RunningTotalKm", 0);
        assertTrue(km > 0.2);
        assertEquals(String.format("%.2f", km), ((TextView) ld.findViewById(R.id.meter_reading)).getText().toString());
        long w = Prefs.getLong("RunningTotalWaiting", 0);
        assertEquals(String.format("%02d:%02d:%02d", w / 3600, w % 3600 / 60, w % 60), ((TextView) ld.findViewById(R.id.meter_readingg)).getText().toString());

        click(ld.findViewById(R.id.btnFinish));
        Dialog closeKm = ShadowDialog.getLatestDialog();
        String[][] refused = {{"", "Please enter closing km."}, {"1500", "Please enter closing km more than starting km."},
                {"21501", "Total km should not be greater than 20000 km."}};
        for (String[] r : refused) {
            type(closeKm, R.id.edt_emailida, r[0]);
            click(closeKm.findViewById(R.id.btn_submitforgotpassword));
            assertEquals(r[1], ShadowToast.getTextOfLatestToast());
        }
        type(closeKm, R.id.edt_emailida, "1512");
        click(closeKm.findViewById(R.id.btn_submitforgotpassword));
        yes();
        Intent next = shadowOf(ld).getNextStartedActivity();
        assertEquals(TotalFare.class.getName(), next.getComponent().getClassName());
        assertEquals(4, Prefs.getInt("RunningBookingStatus", 0));
        assertEquals(1, Prefs.getInt("RunningBookingClosePage", 0));
        assertEquals(12.0, Prefs.getDouble("RunningTotalKm", 0), 1e-9);
    }
}
