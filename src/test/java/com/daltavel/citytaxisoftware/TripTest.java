/*
 * Drives LocationDashboard through a trip's steps the way a driver would, with LocationService and
 * StandInServer running behind it. open loads the server's bookings, stores the running booking's
 * state in Prefs and sends a first fix, then waits for the screen to be ready. fix moves a shared
 * position by metres and hands each fix to LocationManager, and run advances every looper one
 * second at a time. Taps go through click, and the confirmation boxes, OTP, reason and odometer
 * dialogs are read from ShadowDialog, with outcomes checked through toasts, Prefs, views and
 * server records. tearDown takes the screen and service down after each test.
 */
package com.daltavel.citytaxisoftware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.daltavel.citytaxisoftware.Activities.LocationDashboard;
import com.daltavel.citytaxisoftware.Activities.SplashScreen;
import com.daltavel.citytaxisoftware.Activities.TotalFare;
import com.daltavel.citytaxisoftware.Activities.UserDashboard;
import com.daltavel.citytaxisoftware.Services.MyFirebaseMessagingService;
import com.google.android.gms.location.places.ui.PlacePickerActivity;
import com.google.firebase.messaging.RemoteMessage;
import com.milerex.bgloc.LocationService;
import com.milerex.bgloc.daltavelDataAccess.BookingLocalDao;
import com.milerex.bgloc.daltavelDataAccess.BookingRemoteDAO;
import com.milerex.bgloc.daltavelUtils.Utils;
import com.pixplicity.easyprefs.library.Prefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import standin.DispatchServer;

/** A trip on LocationDashboard, with GPS fixes fed to the location engine, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TripTest extends AppTest {
    Application app;
    DispatchServer server;
    ActivityController<LocationDashboard> screen;
    ServiceController<LocationService> service;
    /**
     * The trip's start point; each fix moves it, so positions build up within one test.
     */
    double lat = 18.5362, lng = 73.8940;
    /**
     * Starts at the wall clock, and each fix adds 10 s.
     */
    long fixTime = System.currentTimeMillis();

    @Before
    public void setUp() throws Exception {
        server = StandInServer.fresh();
        app = (Application) StandInServer.signedIn();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        // pause, stop, destroy follows the real order; a test that never opened a screen or
        // started the service skips it.
        if (screen != null) screen.pause().stop().destroy();
        if (service != null) service.destroy();
    }

    /** The trip screen of the given booking (fetched), at the given status, once its map is ready. */
    LocationDashboard open(int bookingId, int status) throws Exception {
        // Bookings are fetched after any change a test makes on the server, so the screen sees
        // that change.
        new BookingLocalDao(app).saveBooking(new BookingRemoteDAO().getBookingList(Utils.domainServiceName(app), "1", "1", "0", "101", "", "", "1", "0"));
        Prefs.putInt("RunningBookingId", bookingId);
        Prefs.putString("RunningBookingPNR", "CT" + bookingId);
        Prefs.putInt("RunningBookingStatus", status);
        Prefs.putInt("DriverStatus", status);
        Prefs.putInt("RunningBookingClosePage", 0);
        // A stationary first fix, with 5 s of looper time run, before the screen is built.
        fix(0, 0);
        screen = Robolectric.buildActivity(LocationDashboard.class).setup();
        final View finish = screen.get().findViewById(R.id.btnFinish);
        // The finish button gets its listener only once the screen is ready, so tests wait for
        // that before tapping.
        StandInServer.await(() -> shadowOf(finish).getOnClickListener() != null);
        return screen.get();
    }

    /** A GPS fix the given metres north and east of the last, 10 s after it, then 5 s of wakeups. */
    void fix(double north, double east) {
        // About 111195 m per degree of latitude; east is scaled by the cosine of the new latitude.
        // 100 m north adds 100 / 111195 ≈ 0.000899°.
        lat += north / 111195.0;
        lng += east / (111195.0 * Math.cos(Math.toRadians(lat)));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        // Speed 10 only when north + east is positive, so a fix(0, 0) reports standing still.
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
            // Each second idles the main looper and then every looper, so work that background
            // threads post in reply to it also runs.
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
        // Fails unless the latest dialog is the confirmation box, so a wrong dialog is caught
        // before the tap.
        assertEquals("Are You Sure ?", ((TextView) box.findViewById(R.id.text_msg)).getText().toString());
        click(box.findViewById(R.id.accept));
    }

    /** The date the given number of days from today, as bookings give it. */
    static String day(int fromToday) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, fromToday);
        // Uses the default time zone and locale, matching the parse in runATrip.
        return new SimpleDateFormat("dd/MM/yyyy").format(c.getTime());
    }

    void type(Dialog d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
    }

    @Test
    public void runATrip() throws Exception {
        synchronized (server) {
            // Set on the server before open fetches the booking, so pickup is tomorrow at 11:00.
            server.bookings.get(1002).put("PickDate", day(1)).put("PickUpTime", "11:00");
        }
        // LocationService runs for this trip, so the fixes reach the meter; tearDown destroys it.
        service = Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        LocationDashboard ld = open(1002, 1);
        click(ld.findViewById(R.id.btnat_pickup));
        yes();
        assertEquals(2, Prefs.getInt("RunningBookingStatus", 0));
        // the pickup is tomorrow at 11:00: waiting starts after it and the 15 minutes' grace
        long waitFrom = new SimpleDateFormat("dd/MM/yyyy HH:mm").parse(day(1) + " 11:15").getTime();
        // Waiting starts at the pickup time plus 15 minutes, tomorrow at 11:15, allowed within 60
        // s.
        assertEquals(waitFrom, Prefs.getLong("RunningWaitingDateTimeStart", 0), 60000);
        StandInServer.await(() -> server.lastLocations.containsKey("101"));
        synchronized (server) {
            assertEquals("2", server.lastLocations.get("101").getString("strone"));
        }

        click(ld.findViewById(R.id.btn_with_guest));
        yes();
        // The OTP dialog refuses an empty code and a code that does not match with toasts; the
        // matching code moves the trip to status 3 and opens the starting-km dialog.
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

        // Four fixes 100 m north each, 400 m of moves, so the meter passes 0.2 km. It shows
        // kilometres to two decimals and waiting as hh:mm:ss: 3725 s shows as "01:02:05".
        for (int i = 0; i < 4; i++) fix(100, 0);
        double km = Prefs.getDouble("RunningTotalKm", 0);
        assertTrue(km > 0.2);
        assertEquals(String.format("%.2f", km), ((TextView) ld.findViewById(R.id.meter_reading)).getText().toString());
        long w = Prefs.getLong("RunningTotalWaiting", 0);
        assertEquals(String.format("%02d:%02d:%02d", w / 3600, w % 3600 / 60, w % 60), ((TextView) ld.findViewById(R.id.meter_readingg)).getText().toString());

        click(ld.findViewById(R.id.btnFinish));
        Dialog closeKm = ShadowDialog.getLatestDialog();
        // Refused readings: empty, equal to the starting 1500, and 21501, which gives 21501 − 1500
        // = 20001 km, over 20000.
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
        // The closing total comes from the odometer, 1512 − 1500 = 12 km, replacing the GPS
        // meter's value.
        assertEquals(12.0, Prefs.getDouble("RunningTotalKm", 0), 1e-9);
    }

    /** Taps the positive button of the latest AlertDialog. */
    void ok() {
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
    }

    @Test
    public void resendTheOtpAtMostOnceInFiveSeconds() throws Exception {
        LocationDashboard ld = open(1002, 2);
        click(ld.findViewById(R.id.btn_with_guest));
        yes();
        View resend = ShadowDialog.getLatestDialog().findViewById(R.id.btn_resendcode);
        // Real time passes here because resends are timed by the wall clock, not the looper. The
        // immediate second resend is refused, and the server counts only one send.
        Thread.sleep(5000); // the screen times resends by the wall clock, from its start
        click(resend);
        ok();
        StandInServer.await(() -> "OTP Code resent successfully.".equals(ShadowToast.getTextOfLatestToast()));
        click(resend);
        ok();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please retry after "));
        synchronized (server) {
            assertEquals(1, server.bookings.get(1002).getInt("OtpSent"));
        }
    }

    /** The screen LocationDashboard went to, once it has gone. */
    Intent left(LocationDashboard ld) throws Exception {
        // A one-element array lets the lambda keep the intent it takes from the queue.
        final Intent[] next = new Intent[1];
        StandInServer.await(() -> (next[0] = shadowOf(ld).getNextStartedActivity()) != null);
        return next[0];
    }

    /** UserDashboard opened with the given intent shows the cancel notice of the booking. */
    void showsCancelNotice(Intent intent, String pnr) {
        assertEquals(UserDashboard.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildActivity(UserDashboard.class, intent).setup();
        // The notice names the PNR in brackets, and RunningBookingId is reset to 0.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("(" + pnr + ") has been cancelled"));
        assertEquals(0, Prefs.getInt("RunningBookingId", -1));
    }

    @Test
    public void cancelTheTrip() throws Exception {
        LocationDashboard ld = open(1002, 1);
        click(ld.findViewById(R.id.btncancelbooking));
        yes();
        Dialog reason = ShadowDialog.getLatestDialog();
        // An empty reason is refused. The sent reason ends the server's CancelReason after "<br>",
        // and the server's status becomes -1.
        click(reason.findViewById(R.id.btn_submitcode));
        assertEquals("Please Enter Reason.", ShadowToast.getTextOfLatestToast());
        type(reason, R.id.txt_VerificationCode, "Guest not reachable");
        click(reason.findViewById(R.id.btn_submitcode));
        showsCancelNotice(left(ld), "CT1002");
        synchronized (server) {
            assertEquals(-1, server.bookings.get(1002).getInt("Status"));
            assertTrue(server.bookings.get(1002).getString("CancelReason").endsWith("<br>Guest not reachable"));
        }
    }

    /** A push from the dispatch server, as Google Play services hands it to the app. */
    void push(String... data) {
        RemoteMessage.Builder m = new RemoteMessage.Builder("dispatch@fcm");
        // Data comes as key and value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException. Each push creates a new service and calls
        // onMessageReceived directly.
        for (int i = 0; i < data.length; i += 2) m.addData(data[i], data[i + 1]);
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(m.build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dispatcherCancelsTheRunningTrip() throws Exception {
        LocationDashboard ld = open(1002, 3);
        push("flag", "Cancel", "bookingid", "1002", "pnr", "CT1002", "title", "Cancelled", "body", "Booking CT1002 cancelled");
        showsCancelNotice(left(ld), "CT1002");
    }

    @Test
    public void dispatcherChangesTheDropAddress() throws Exception {
        LocationDashboard ld = open(1002, 3);
        synchronized (server) {
            // The push carries only addresses, so the local DropLat of 18.5289 and the map marker
            // can only come from this server record.
            server.bookings.get(1002).put("DropAdd", "Pune Railway Station").put("DropLat", "18.5289").put("DropLng", "73.8744");
        }
        push("flag", "DropAddress", "bookingid", "1002", "pnr", "CT1002", "pickupaddress", "Koregaon Park Lane 5", "dropaddress", "Pune Railway Station");
        TextView drop = ld.findViewById(R.id.txtdropaddr);
        StandInServer.await(() -> drop.getText().toString().equals("Pune Railway Station"));
        assertEquals("18.5289", new BookingLocalDao(app).getBooking(1002).getDropLat());
        // In these tests the map fragment's view is a TextView listing the markers.
        String map = ((TextView) ld.getSupportFragmentManager().findFragmentById(R.id.map).getView()).getText().toString();
        assertTrue(map, map.contains("Drop Point (18.52890, 73.87440): Pune Railway Station"));
        click(ld.findViewById(R.id.btnMovetoWaze));
        assertEquals("waze://?ll=18.5289, 73.8744&navigate=yes", shadowOf(ld).getNextStartedActivity().getDataString());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Drop-up location :\nPune Railway Station"));
    }

    @Test
    public void bookingTabNavigationAndPlacePicker() throws Exception {
        LocationDashboard ld = open(1003, 1);
        click(ld.findViewById(R.id.tabbooking));
        assertEquals(View.VISIBLE, ld.findViewById(R.id.bookingLayout).getVisibility());
        assertEquals("CT1003", ((TextView) ld.findViewById(R.id.txtpnr)).getText().toString());
        // Booking 1003 carries two via points.
        assertEquals(2, ((RecyclerView) ld.findViewById(R.id.viarecyclerView)).getAdapter().getItemCount());

        click(ld.findViewById(R.id.btnMovetoWaze));
        assertEquals("waze://?ll=18.9400, 72.8353&navigate=yes", shadowOf(ld).getNextStartedActivity().getDataString());
        click(ld.findViewById(R.id.btnMovetoGmap));
        Intent maps = shadowOf(ld).getNextStartedActivity();
        assertEquals("com.google.android.apps.maps", maps.getPackage());
        assertEquals("https://maps.google.com/maps?saddr=18.5590,73.7868&daddr=18.9400,72.8353", maps.getDataString());

        click(ld.findViewById(R.id.tv_destination));
        Intent picker = shadowOf(ld).getNextStartedActivityForResult().intent;
        Activity place = Robolectric.buildActivity(PlacePickerActivity.class, picker).setup().get();
        // The picker's form is the content's first child: the text field at index 0 and the submit
        // button at index 1. Its result is handed back to the trip screen by hand.
        ViewGroup form = (ViewGroup) ((ViewGroup) place.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText("Pune Airport, Lohegaon");
        click(form.getChildAt(1));
        shadowOf(ld).receiveResult(picker, shadowOf(place).getResultCode(), shadowOf(place).getResultIntent());
        assertEquals("Pune Airport, Lohegaon", ((TextView) ld.findViewById(R.id.tv_destination)).getText().toString());
    }

    @Test
    public void lateArrivalWaitsAtOnceAndFinishWaitsForItsConfirmation() throws Exception {
        synchronized (server) {
            // Pickup was yesterday with TrackMode "0", so arriving starts waiting at once and no
            // start time is stored.
            server.bookings.get(1004).put("PickDate", day(-1)).put("TrackMode", "0");
        }
        LocationDashboard ld = open(1004, 1);
        click(ld.findViewById(R.id.btnat_pickup));
        yes();
        assertEquals("You are late waiting time start on board.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, Prefs.getLong("RunningWaitingDateTimeStart", -1));

        Prefs.putInt("RunningBookingStatus", 3);
        click(ld.findViewById(R.id.btnFinish));
        // Tapping No on the finish confirmation leaves status 3, no close page and no new screen.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.no));
        assertEquals(3, Prefs.getInt("RunningBookingStatus", 0));
        assertEquals(0, Prefs.getInt("RunningBookingClosePage", -1));
        assertEquals(null, shadowOf(ld).getNextStartedActivity());
    }

    @Test
    public void odometerReadingsWithADecimalOrNoNumberAreTakenOrAskedAgain() throws Exception {
        LocationDashboard ld = open(1003, 2);
        click(ld.findViewById(R.id.btn_with_guest));
        yes();
        Dialog startKm = ShadowDialog.getLatestDialog();
        // A decimal starting reading is kept as 1500.5; a closing "." is refused with a toast and
        // the dialog stays open.
        type(startKm, R.id.edt_emailida, "1500.5");
        click(startKm.findViewById(R.id.btn_submitforgotpassword));
        assertEquals(1500.5, Prefs.getDouble("RunningStartKm", 0), 0);
        click(ld.findViewById(R.id.btnFinish));
        Dialog closeKm = ShadowDialog.getLatestDialog();
        type(closeKm, R.id.edt_emailida, ".");
        click(closeKm.findViewById(R.id.btn_submitforgotpassword));
        assertEquals("Please enter closing km.", ShadowToast.getTextOfLatestToast());
        assertTrue(closeKm.isShowing());
    }

    @Test
    public void withNoRunningBookingOrNoDriverTheScreenLeaves() throws Exception {
        // With no running booking the screen opens UserDashboard; with DriverId 0 it opens
        // SplashScreen and finishes.
        LocationDashboard ld = Robolectric.buildActivity(LocationDashboard.class).setup().get();
        assertEquals(UserDashboard.class.getName(), shadowOf(ld).getNextStartedActivity().getComponent().getClassName());
        Prefs.putInt("DriverId", 0);
        ld = Robolectric.buildActivity(LocationDashboard.class).setup().get();
        assertEquals(SplashScreen.class.getName(), shadowOf(ld).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ld.isFinishing());
    }
}
