/*
 * Tests closing a finished trip against a DispatchServer, with driver 101's bookings cached
 * locally before each test. fareOf seeds the Prefs LocationDashboard leaves after a 12 km trip and
 * opens TotalFare. Tests enter charges, press go and follow the started activities to
 * FinalResultActivity or UserDashboard, checking the bill, the Prefs left behind and the server's
 * booking record. Corporate booking 1001 passes through CaptureSignature and a pending close that
 * CloseCorporateBooking sends later, uploading the signature into a booking folder in the server's
 * google files map. Other tests cover charge limits, offline close, server failures, request-queue
 * threads and paying the bill.
 */
package com.daltavel.citytaxisoftware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.daltavel.citytaxisoftware.Activities.BokingHistory;
import com.daltavel.citytaxisoftware.Activities.CaptureSignature;
import com.daltavel.citytaxisoftware.Activities.FinalResultActivity;
import com.daltavel.citytaxisoftware.Activities.TotalFare;
import com.daltavel.citytaxisoftware.Activities.UserDashboard;
import com.daltavel.citytaxisoftware.Services.CloseCorporateBooking;
import com.milerex.bgloc.daltavelDataAccess.BookingLocalDao;
import com.milerex.bgloc.daltavelDataAccess.BookingRemoteDAO;
import com.milerex.bgloc.daltavelUtils.Utils;
import com.pixplicity.easyprefs.library.Prefs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import standin.DispatchServer;

/** Closing the fare (TotalFare), the corporate signature and close, the bill and its payment. */
@RunWith(RobolectricTestRunner.class)
public class FareTest extends AppTest {
    /**
     * The context from StandInServer.signedIn is cast and kept as an Application, which the DAOs
     * and CloseCorporateBooking receive.
     */
    Application app;
    DispatchServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.fresh();
        app = (Application) StandInServer.signedIn();
        // Caches the bookings the way Drivers.cacheBookings does, but no local profile row is
        // saved here.
        new BookingLocalDao(app).saveBooking(new BookingRemoteDAO().getBookingList(Utils.domainServiceName(app), "1", "1", "0", "101", "", "", "1", "0"));
    }

    /** TotalFare as LocationDashboard leaves it: the trip finished at 12 km by the odometer. */
    TotalFare fareOf(int bookingId) {
        // Status 4 with close page 1 is the finished-trip state TotalFare opens on. Start 1500 and
        // end 1512 give the 12 km total, which the server later stores as "12.00".
        Prefs.putInt("RunningBookingId", bookingId);
        Prefs.putString("RunningBookingPNR", "CT" + bookingId);
        Prefs.putInt("RunningBookingStatus", 4);
        Prefs.putInt("RunningBookingClosePage", 1);
        Prefs.putDouble("RunningStartKm", 1500.0);
        Prefs.putDouble("RunningEndKm", 1512.0);
        Prefs.putDouble("RunningTotalKm", 12.0);
        return Robolectric.buildActivity(TotalFare.class).setup().get();
    }

    /**
     * Blank strings are allowed: the first test leaves state and refresh empty and the fare still
     * closes.
     */
    void charges(Activity tf, String toll, String parking, String state, String refresh) {
        ((EditText) tf.findViewById(R.id.edt_toll)).setText(toll);
        ((EditText) tf.findViewById(R.id.edt_parking)).setText(parking);
        ((EditText) tf.findViewById(R.id.edt_state)).setText(state);
        ((EditText) tf.findViewById(R.id.edt_refresh)).setText(refresh);
    }

    /**
     * Idling the main looper runs whatever the click posted, so toasts and dialogs can be read
     * straight after.
     */
    void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The next activity may start only after the server answers, so the test waits for it. The
     * one-element array lets the lambda hand back what it found.
     */
    Intent next(Activity a) throws Exception {
        final Intent[] next = new Intent[1];
        StandInServer.await(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0];
    }

    String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void closeTheFareOnlineShowsTheBill() throws Exception {
        TotalFare tf = fareOf(1002);
        // Worked through: 800 plus 40 service minus 16 discount (2% of 800) is 824. Adding 20.60
        // CGST and 20.60 SGST gives 865.20, and toll 50 plus parking 20 gives 935.20.
        charges(tf, "50", "20", "", "");
        click(tf.findViewById(R.id.btngo));
        Intent bill = next(tf);
        assertEquals(FinalResultActivity.class.getName(), bill.getComponent().getClassName());
        // 800 base + 5% service - 2% discount, 2.5% CGST and SGST on it, then toll and parking
        assertEquals("935.20", bill.getStringExtra("NetTotalAmount"));
        // RunningBookingId falls back to 0 once the server has taken the close.
        assertEquals(0, Prefs.getInt("RunningBookingId", -1));
        synchronized (server) {
            assertEquals(8, server.bookings.get(1002).getInt("Status"));
            assertEquals("12.00", server.bookings.get(1002).getString("totalkm"));
        }

        // The bill shows only charges that apply: the toll row is visible while extra km and state
        // tax are hidden. Showing the bill sets RunningBookingClosePage to 3.
        Activity shown = Robolectric.buildActivity(FinalResultActivity.class, bill).setup().get();
        assertEquals("935.20", text(shown, R.id.totalfare));
        assertEquals("CT1002", text(shown, R.id.pnr_id));
        assertEquals("50.00", text(shown, R.id.tv_tolTAx));
        assertEquals(View.VISIBLE, shown.findViewById(R.id.lyt_tollTax).getVisibility());
        assertEquals(View.GONE, shown.findViewById(R.id.lyt_extraKm).getVisibility());
        assertEquals(View.GONE, shown.findViewById(R.id.lyt_stateTax).getVisibility());
        assertEquals(3, Prefs.getInt("RunningBookingClosePage", 0));
    }

    @Test
    public void chargesOverTheirLimitsAreRefused() {
        TotalFare tf = fareOf(1002);
        // In each row one charge is just over its cap while the earlier ones sit exactly at
        // theirs: 2000, 500, 1000 and 500. Values at the cap are accepted, so only the toast for
        // the field over its cap should appear.
        String[][] cases = {{"2001", "0", "0", "0", "TollTax amount should be less then 2000"},
                {"2000", "501", "0", "0", "Parking amount should be less then 500"},
                {"2000", "500", "1001", "0", "State Tax amount should be less then 1000"},
                {"2000", "500", "1000", "501", "Outskirts amount should be less then 500"}};
        for (String[] c : cases) {
            charges(tf, c[0], c[1], c[2], c[3]);
            click(tf.findViewById(R.id.btngo));
            assertEquals(c[4], ShadowToast.getTextOfLatestToast());
            // A refused charge leaves go enabled and starts no activity.
            assertTrue(tf.findViewById(R.id.btngo).isEnabled());
        }
        assertNull(shadowOf(tf).getNextStartedActivity());
    }

    @Test
    public void offlineTheChargesAreKeptAndTheHangerOffered() {
        // With no network every tap toasts, yet the toll and status 8 are stored in the local row.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        TotalFare tf = fareOf(1002);
        charges(tf, "40", "", "", "");
        // After five taps, the latest dialog offers the hanger under the NetWork Not Available
        // message.
        for (int tap = 1; tap <= 5; tap++) {
            click(tf.findViewById(R.id.btngo));
            assertEquals("No Internet connection available.", ShadowToast.getTextOfLatestToast());
        }
        assertEquals("40", new BookingLocalDao(app).getBooking(1002).getToll());
        assertEquals(8, new BookingLocalDao(app).getBooking(1002).getStatus());
        Dialog hanger = ShadowDialog.getLatestDialog();
        assertEquals("NetWork Not Available!", ((TextView) hanger.findViewById(R.id.text_msg)).getText().toString());
        // Accepting it, then pressing the positive button of the alert that follows, leads to
        // BokingHistory.
        click(hanger.findViewById(R.id.accept));
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(BokingHistory.class.getName(), shadowOf(tf).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aCloseTheServerMissedCanBeRetried() throws Exception {
        TotalFare tf = fareOf(1002);
        // The server is stopped after TotalFare opens, so the close request fails. The retry toast
        // shows and go is enabled again.
        StandInServer.stop();
        click(tf.findViewById(R.id.btngo));
        StandInServer.await(() -> "Please retry again.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(tf.findViewById(R.id.btngo).isEnabled());
    }

    @Test
    public void aCloseTheServerRefusesCanBeRetried() throws Exception {
        synchronized (server) {
            // Giving booking 1002 to driver 102 makes the server answer Booking not found. That
            // text is toasted and go stays enabled.
            server.bookings.get(1002).put("DriverId", "102");
        }
        TotalFare tf = fareOf(1002);
        click(tf.findViewById(R.id.btngo));
        StandInServer.await(() -> "Booking not found".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(tf.findViewById(R.id.btngo).isEnabled());
    }

    @Test
    public void aBookingTheDispatcherCancelledIsClearedOnClose() throws Exception {
        synchronized (server) {
            // A booking cancelled on the server is not billed. Closing it goes to UserDashboard
            // with a cancel toast and clears RunningBookingId, and getBooking then returns a row
            // with id 0.
            server.bookings.get(1002).put("Status", -1);
        }
        TotalFare tf = fareOf(1002);
        click(tf.findViewById(R.id.btngo));
        assertEquals(UserDashboard.class.getName(), next(tf).getComponent().getClassName());
        assertEquals("Booking CT1002 was cancelled", ShadowToast.getTextOfLatestToast());
        assertEquals(0, Prefs.getInt("RunningBookingId", -1));
        assertEquals(0, new BookingLocalDao(app).getBooking(1002).getBookingId());
    }

    @Test
    public void corporateBookingIsSignedThenClosedWithItsSignature() throws Exception {
        // For corporate booking 1001, the first go starts CaptureSignature for a result instead of
        // closing.
        TotalFare tf = fareOf(1001);
        click(tf.findViewById(R.id.btngo));
        Intent sign = shadowOf(tf).getNextStartedActivityForResult().intent;
        assertEquals(CaptureSignature.class.getName(), sign.getComponent().getClassName());
        CaptureSignature pad = Robolectric.buildActivity(CaptureSignature.class, sign).setup().get();
        // Touch events go to the pad's first child. The down, move and up sequence draws a stroke
        // so that save has ink to return.
        View signature = ((ViewGroup) pad.findViewById(R.id.signaturePad)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        signature.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        signature.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 60, 40, 0));
        signature.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, 90, 20, 0));
        click(pad.findViewById(R.id.btnSave));
        // The pad's result is handed to TotalFare directly, after which TotalFare shows the
        // signature block.
        shadowOf(tf).receiveResult(sign, shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
        assertEquals(View.VISIBLE, tf.findViewById(R.id.rl_signature).getVisibility());

        // The second go parks the close under PendingSignatureBookingId 1001 and opens the
        // thank-you screen with the PNR.
        click(tf.findViewById(R.id.btngo));
        Intent thanks = next(tf);
        assertEquals(1001, Prefs.getInt("PendingSignatureBookingId", 0));
        Activity shown = Robolectric.buildActivity(FinalResultActivity.class, thanks).setup().get();
        assertEquals(View.VISIBLE, shown.findViewById(R.id.tv_thanks).getVisibility());
        assertEquals("CT1001", text(shown, R.id.tv_booking));
        // Ten seconds of main-looper time let the thank-you screen move on to UserDashboard by
        // itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(UserDashboard.class.getName(), shadowOf(shown).getNextStartedActivity().getComponent().getClassName());

        // the close waiting on the thank-you screen, as the periodic worker sends it
        new CloseCorporateBooking().CheckIsCorporateCloseAvailable(app);
        // PendingSignatureBookingId drops to 0 once the close has been sent.
        StandInServer.await(() -> Prefs.getInt("PendingSignatureBookingId", -1) == 0);
        synchronized (server) {
            // The signature file is named 1_CT1001_signature.jpg, and its parent is the folder
            // named by GoogleBookingFolderId. It holds more than 100 bytes.
            JSONObject b = server.bookings.get(1001);
            assertEquals(8, b.getInt("Status"));
            JSONObject file = server.google.files.get(b.getString("GoogleSignatureId"));
            assertEquals("1_CT1001_signature.jpg", file.getString("name"));
            assertEquals(b.getString("GoogleBookingFolderId"), file.getJSONArray("parents").getString(0));
            assertTrue(server.google.contents.get(file.getString("id")).length > 100);
        }
        assertEquals(0, Prefs.getInt("RunningBookingId", -1));
    }

    @Test
    public void theBookingFolderTheServerHoldsIsReused() throws Exception {
        synchronized (server) {
            // A driver folder and a booking folder inside it are seeded and linked from the driver
            // and booking records, so the close can find and reuse them.
            server.google.files.put("fdriver", new JSONObject().put("id", "fdriver").put("name", "101")
                    .put("mimeType", "application/vnd.google-apps.folder").put("parents", new JSONArray().put("root-folder")));
            server.google.files.put("fbooking", new JSONObject().put("id", "fbooking").put("name", "1_CT1001")
                    .put("mimeType", "application/vnd.google-apps.folder").put("parents", new JSONArray().put("fdriver")));
            server.drivers.get("101").put("GoogleDriverFolderId", "fdriver");
            server.bookings.get(1001).put("GoogleBookingFolderId", "fbooking");
        }
        pendingCorporateClose();

        new CloseCorporateBooking().CheckIsCorporateCloseAvailable(app);
        StandInServer.await(() -> Prefs.getInt("PendingSignatureBookingId", -1) == 0);
        synchronized (server) {
            JSONObject file = server.google.files.get(server.bookings.get(1001).getString("GoogleSignatureId"));
            assertEquals("fbooking", file.getJSONArray("parents").getString(0));
            // The signature's parent is the seeded fbooking folder, and the count of four pins how
            // many files exist after the close.
            assertEquals(4, server.google.files.size());
        }
    }

    /** A corporate close pending after the thank-you screen, with its signature. */
    void pendingCorporateClose() {
        Prefs.putInt("RunningBookingId", 1001);
        Prefs.putString("RunningBookingPNR", "CT1001");
        Prefs.putInt("RunningBookingStatus", 4);
        Prefs.putInt("RunningBookingClosePage", 3);
        // A blank 40 by 20 bitmap, encoded as PNG and then Base64 without line breaks, serves as
        // the saved signature. The booking folder id is left empty.
        Bitmap ink = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ink.compress(Bitmap.CompressFormat.PNG, 100, png);
        Prefs.putString("PendingSignature", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
        Prefs.putInt("PendingSignatureBookingId", 1001);
        Prefs.putString("PendingSignaturePnr", "CT1001");
        Prefs.putString("PendingSignatureBookingFolderId", "");
    }


    @Test
    public void aCloseStopsItsRequestQueue() throws Exception {
        // The thread count before the close is the baseline. Once the bill has started, the count
        // must fall back to it or below.
        long before = TestSupport.volleyThreads();
        TotalFare tf = fareOf(1002);
        click(tf.findViewById(R.id.btngo));
        next(tf);
        StandInServer.await(() -> TestSupport.volleyThreads() <= before);
    }

    @Test
    public void aCorporateCloseAndItsSignatureReportsStopTheirRequestQueues() throws Exception {
        long before = TestSupport.volleyThreads();
        // The same baseline check covers the corporate close and its signature upload, sent by
        // CloseCorporateBooking.
        pendingCorporateClose();
        new CloseCorporateBooking().CheckIsCorporateCloseAvailable(app);
        StandInServer.await(() -> Prefs.getInt("PendingSignatureBookingId", -1) == 0);
        StandInServer.await(() -> TestSupport.volleyThreads() <= before);
    }

    @Test
    public void theBillIsPaidInCashOrLeftByFinish() throws Exception {
        synchronized (server) {
            // Status 8 and an amount on the server mark 1002 as closed with a bill. The intent
            // carries the extras FinalResultActivity is opened with.
            server.bookings.get(1002).put("Status", 8).put("Amount", "935.20");
        }
        Intent bill = new Intent(app, FinalResultActivity.class).putExtra("billPayBy", "0").putExtra("paymentOption", "0")
                .putExtra("bookingid", "1002").putExtra("PNR", "CT1002").putExtra("NetTotalAmount", "935.20");
        Activity shown = Robolectric.buildActivity(FinalResultActivity.class, bill).setup().get();
        // Cash payment needs confirmation. Accepting records PaymentMode Cash on the server,
        // toasts the amount and returns to UserDashboard.
        click(shown.findViewById(R.id.btnCashToDriver));
        Dialog sure = ShadowDialog.getLatestDialog();
        assertEquals("Are You Sure You Want Cash Payment?", ((TextView) sure.findViewById(R.id.text_msg)).getText().toString());
        click(sure.findViewById(R.id.accept));
        assertEquals(UserDashboard.class.getName(), next(shown).getComponent().getClassName());
        assertEquals("Cash payment of 935.20 recorded for booking CT1002", ShadowToast.getTextOfLatestToast());
        synchronized (server) {
            assertEquals("Cash", server.bookings.get(1002).getString("PaymentMode"));
        }

        // On a fresh bill screen, pressing layBoking and accepting leaves without paying:
        // UserDashboard starts and the screen finishes.
        shown = Robolectric.buildActivity(FinalResultActivity.class, bill).setup().get();
        click(shown.findViewById(R.id.layBoking));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.accept));
        assertEquals(UserDashboard.class.getName(), shadowOf(shown).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shown.isFinishing());
    }
}
