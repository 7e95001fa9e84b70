package com.daltavel.citytaxisoftware.Activities;

import com.daltavel.citytaxisoftware.AppTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.daltavel.citytaxisoftware.Drivers;
import com.daltavel.citytaxisoftware.R;
import com.daltavel.citytaxisoftware.Services.MyFirebaseMessagingService;
import com.daltavel.citytaxisoftware.StandInServer;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import standin.DispatchServer;

/** A booking offer: the popup over the booking details, and the offer screen a notification opens. */
@RunWith(RobolectricTestRunner.class)
public class BookingOfferTest extends AppTest {
    Context ctx;
    DispatchServer server;

    @Before
    public void setUp() throws Exception {
        // A new server per test keeps assignments and declines from leaking between tests.
        server = StandInServer.fresh();
        ctx = Drivers.signedIn();
        Drivers.cacheBookings(ctx);
        // Gives every sound source a 3000 ms clip that prepares with no delay, so the offer sound
        // can reach isPlaying.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    ActivityController<BookingDetailPage> details() {
        // Booking 1002, cached in setUp, is only the screen the popup appears over; setup() takes
        // the activity through to resumed.
        return Robolectric.buildActivity(BookingDetailPage.class, new Intent(ctx, BookingDetailPage.class)
                .putExtra("ViewBookingId", "1002")).setup();
    }

    /** The dispatch server's push for offer 2004, as Firebase hands it to the app. */
    static void offer() {
        // Calls onMessageReceived directly, so the test does not depend on Firebase delivery.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage.Builder("cabs@fcm")
                .addData("flag", "Broadcast").addData("bookingid", "2004").addData("title", "New booking").build());
    }

    void assertAssigned() throws Exception {
        // Reads under the server's lock, which the edit in the last test also takes.
        synchronized (server) {
            // Status 1 with DriverId 101 is what these tests take as assigned to the signed-in
            // driver.
            assertEquals(1, server.bookings.get(2004).getInt("Status"));
            assertEquals("101", server.bookings.get(2004).getString("DriverId"));
        }
    }

    boolean declined() {
        synchronized (server) {
            // containsKey comes first, since get for a driver with no declines gives null.
            return server.declined.containsKey("101") && server.declined.get("101").contains(2004);
        }
    }

    @Test
    public void anOfferOnTheDetailsIsShownWithItsSoundAndAcceptedIntoBooking() throws Exception {
        // Closing the controller at the end of the block tears the activity down.
        try (ActivityController<BookingDetailPage> c = details()) {
            BookingDetailPage page = c.get();
            offer();
            // The offer appears asynchronously, so await polls until popup and sound are both up.
            StandInServer.await(() -> page.pw != null && page.pw.isShowing() && page.mPlayer.isPlaying());
            assertEquals("Kiran Joshi", ((TextView) page.pw.getContentView().findViewById(R.id.name)).getText().toString());
            page.pw.getContentView().findViewById(R.id.accept).performClick();
            // The popup's accept only opens a confirmation dialog; the dialog's own accept sends
            // the request.
            ShadowDialog.getLatestDialog().findViewById(R.id.accept).performClick();
            StandInServer.await(() -> shadowOf(page).peekNextStartedActivity() != null);
            Intent next = shadowOf(page).getNextStartedActivity();
            assertEquals(Booking.class.getName(), next.getComponent().getClassName());
            assertEquals("2004", next.getStringExtra("ViewBookingId"));
            // Accepting must also stop the offer sound.
            assertFalse(page.mPlayer.isPlaying());
            assertAssigned();
        }
    }

    @Test
    public void anOfferOnTheDetailsIsDismissedByTheCrossOrDeclined() throws Exception {
        try (ActivityController<BookingDetailPage> c = details()) {
            BookingDetailPage page = c.get();
            offer();
            StandInServer.await(() -> page.pw != null && page.pw.isShowing() && page.mPlayer.isPlaying());
            // The cross only hides the offer: no decline is sent.
            page.pw.getContentView().findViewById(R.id.imgCross).performClick();
            assertFalse(page.pw.isShowing());
            assertFalse(page.mPlayer.isPlaying());
            assertFalse(declined());

            // A second push shows the popup again.
            offer();
            StandInServer.await(() -> page.pw.isShowing());
            page.pw.getContentView().findViewById(R.id.close_popup).performClick();
            // close_popup asks for confirmation, and the dialog's no button is what confirms the
            // decline.
            ShadowDialog.getLatestDialog().findViewById(R.id.no).performClick();
            StandInServer.await(() -> !page.pw.isShowing());
            assertEquals("Booking CT2004 declined", ShadowToast.getTextOfLatestToast());
            assertTrue(declined());
        }
    }

    ActivityController<BroadCastActivity> tapped() throws Exception {
        ActivityController<BroadCastActivity> c = Robolectric.buildActivity(BroadCastActivity.class,
                new Intent(ctx, BroadCastActivity.class).putExtra("ViewBookingId", "2004")).setup();
        TextView name = c.get().findViewById(R.id.name);
        // The rider's name appearing shows the offer's details have been fetched.
        StandInServer.await(() -> name.getText().toString().equals("Kiran Joshi"));
        return c;
    }

    @Test
    public void anOfferFromANotificationIsShownAndAcceptedIntoBooking() throws Exception {
        try (ActivityController<BroadCastActivity> c = tapped()) {
            // Pickup name and address are joined by a line break.
            assertEquals("Goodluck Cafe\nFC Road", ((TextView) c.get().findViewById(R.id.pickupLocationText)).getText().toString());
            c.get().findViewById(R.id.accept).performClick();
            StandInServer.await(() -> c.get().isFinishing());
            Intent next = shadowOf(c.get()).getNextStartedActivity();
            assertEquals(Booking.class.getName(), next.getComponent().getClassName());
            assertEquals("2004", next.getStringExtra("ViewBookingId"));
            assertAssigned();
        }
    }

    @Test
    public void anOfferFromANotificationIsClosedOrDeclined() throws Exception {
        try (ActivityController<BroadCastActivity> c = tapped()) {
            c.get().findViewById(R.id.imgCross).performClick();
            assertEquals(UserDashboard.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
            assertFalse(declined());
        }
        try (ActivityController<BroadCastActivity> c = tapped()) {
            // On this screen close_popup declines without a dialog and returns to the dashboard.
            c.get().findViewById(R.id.close_popup).performClick();
            StandInServer.await(() -> c.get().isFinishing());
            assertEquals(UserDashboard.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
            assertTrue(declined());
        }
    }

    @Test
    public void anOfferTakenMeanwhileIsRefusedWithTheServersMessage() throws Exception {
        try (ActivityController<BookingDetailPage> c = details()) {
            BookingDetailPage page = c.get();
            offer();
            StandInServer.await(() -> page.pw != null && page.pw.isShowing());
            synchronized (server) {
                // The booking is given to driver 102 after the popup has shown, so this accept
                // meets a taken booking.
                server.bookings.get(2004).put("Status", 1).put("DriverId", "102");
            }
            page.pw.getContentView().findViewById(R.id.accept).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.accept).performClick();
            StandInServer.await(() -> "Booking CT2004 is no longer available".equals(ShadowToast.getTextOfLatestToast()));
            // No Booking screen is opened for a refused accept.
            assertNull(shadowOf(page).getNextStartedActivity());
        }
        try (ActivityController<BroadCastActivity> c = Robolectric.buildActivity(BroadCastActivity.class,
                new Intent(ctx, BroadCastActivity.class).putExtra("ViewBookingId", "2004")).setup()) {
            // Opened for a booking already taken, the offer screen finishes at once with a toast
            // and goes to the dashboard.
            StandInServer.await(() -> c.get().isFinishing());
            assertEquals("No booking on offer", ShadowToast.getTextOfLatestToast());
            assertEquals(UserDashboard.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
