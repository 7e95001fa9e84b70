/*
 * Exercises the open-booking screens against a fresh dispatch server with driver 101 signed in.
 * ExpectedBook lists pickup locations with their booking counts, ExpendedNumberOfBooking lists one
 * location's bookings, and ShowExpectedBookingDetails shows one booking. The chosen location
 * travels between screens in the LocationId shared preferences under LocId, so a test either
 * clicks a location or writes one with chosenLocation. An accept goes through a confirm dialog,
 * must assign the booking to driver 101 on the server and must open Booking. A decline must add
 * the id to the server's declined set.
 */
package com.daltavel.citytaxisoftware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.daltavel.citytaxisoftware.Activities.Booking;
import com.daltavel.citytaxisoftware.Activities.ExpectedBook;
import com.daltavel.citytaxisoftware.Activities.ExpectedBooking;
import com.daltavel.citytaxisoftware.Activities.ExpendedNumberOfBooking;
import com.daltavel.citytaxisoftware.Activities.ShowExpectedBookingDetails;
import com.pixplicity.easyprefs.library.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.DispatchServer;

/** Open bookings by location: the locations, a location's bookings, accepting or declining one. */
@RunWith(RobolectricTestRunner.class)
public class OpenBookingsTest extends AppTest {
    Context ctx;
    DispatchServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.fresh();
        ctx = Drivers.signedIn();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    void chosenLocation(String id) {
        // commit writes synchronously, so the choice is stored before the activity under test is
        // built.
        ctx.getSharedPreferences("LocationId", Context.MODE_PRIVATE).edit().putString("LocId", id).commit();
    }

    /**
     * Assigned means Status 1 and DriverId "101" in the server's copy of the booking, read under
     * its monitor.
     */
    void assertAssigned(int id) throws Exception {
        synchronized (server) {
            assertEquals(1, server.bookings.get(id).getInt("Status"));
            assertEquals("101", server.bookings.get(id).getString("DriverId"));
        }
    }

    /**
     * Waits for an activity start, since clicks reach the server before navigating. It then pops
     * that start, checks its class and returns it for further checks.
     */
    static Intent next(android.app.Activity a, Class<?> screen) throws Exception {
        StandInServer.await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void locationsShowWithTheirCountsOneOpensItsBookingsAndNoneShowTheServersMessage() throws Exception {
        try (ActivityController<ExpectedBook> c = Robolectric.buildActivity(ExpectedBook.class).setup()) {
            ListView list = c.get().findViewById(R.id.list_booking);
            StandInServer.await(() -> BookingListTest.rows(list) == 3);
            View airport = list.getAdapter().getView(0, null, list);
            assertEquals("Airport", text(airport, R.id.txtLocationName));
            // Row 0 is the Airport location, holding two open bookings.
            assertEquals("2", text(airport, R.id.txtNoOfBooking));
            shadowOf(list).performItemClick(0);
            next(c.get(), ExpendedNumberOfBooking.class);
            // Clicking a location stores its id under LocId for the next screen.
            assertEquals("1", ctx.getSharedPreferences("LocationId", Context.MODE_PRIVATE).getString("LocId", ""));
        }
        synchronized (server) {
            // Declining all four bookings, 2001 to 2004, for driver 101 leaves no open bookings.
            // The second screen must then show the empty panel with its message.
            server.declined.put("101", new java.util.HashSet<>(java.util.Arrays.asList(2001, 2002, 2003, 2004)));
        }
        try (ActivityController<ExpectedBook> c = Robolectric.buildActivity(ExpectedBook.class).setup()) {
            View empty = c.get().findViewById(R.id.lnrNoRecordsFound);
            StandInServer.await(() -> empty.getVisibility() == View.VISIBLE);
            assertEquals("No open bookings", text(empty, R.id.txtemptybooking));
        }
    }

    @Test
    public void aLocationsBookingsListAndARowIsAcceptedIntoBookingOrOpened() throws Exception {
        chosenLocation("1");
        try (ActivityController<ExpendedNumberOfBooking> c = Robolectric.buildActivity(ExpendedNumberOfBooking.class).setup()) {
            ListView list = c.get().findViewById(R.id.list_booking);
            StandInServer.await(() -> BookingListTest.rows(list) == 2);
            View row = list.getAdapter().getView(0, null, list);
            assertEquals("14:00", text(row, R.id.text2));
            // The row's accept button only opens a confirm dialog; that dialog's own accept button
            // sends the request.
            row.findViewById(R.id.accept).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.accept).performClick();
            Intent booking = next(c.get(), Booking.class);
            assertEquals("2001", booking.getStringExtra("ViewBookingId"));
            // ViewRequestIsStart "1" is passed along with the accepted booking's id.
            assertEquals("1", booking.getStringExtra("ViewRequestIsStart"));
            assertAssigned(2001);

            // Clicking a row's body, rather than its accept button, opens the booking's details
            // with the driver id.
            shadowOf(list).performItemClick(1);
            Intent details = next(c.get(), ShowExpectedBookingDetails.class);
            assertEquals("2002", details.getStringExtra("BookingId"));
            assertEquals("101", details.getStringExtra("DriverId"));
        }
    }

    /**
     * Opens the details screen for one booking and waits until its bookingId field reads "CT" +
     * id, meaning the load has finished. The caller must close the controller.
     */
    ActivityController<ShowExpectedBookingDetails> details(String id) throws Exception {
        ActivityController<ShowExpectedBookingDetails> c = Robolectric.buildActivity(ShowExpectedBookingDetails.class,
                new Intent(ctx, ShowExpectedBookingDetails.class).putExtra("BookingId", id).putExtra("DriverId", "101")).setup();
        StandInServer.await(() -> text(c.get().getWindow().getDecorView(), R.id.bookingId).equals("CT" + id));
        return c;
    }

    @Test
    public void anOpenBookingShowsAndIsAcceptedIntoBookingOrDeclined() throws Exception {
        chosenLocation("2");
        try (ActivityController<ShowExpectedBookingDetails> c = details("2003")) {
            assertEquals("Satara", text(c.get().getWindow().getDecorView(), R.id.dropaddress));
            // The booking's single via stop fills the recycler view with one item.
            assertEquals(1, ((RecyclerView) c.get().findViewById(R.id.viarecyclerView)).getAdapter().getItemCount());
            c.get().findViewById(R.id.accept).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.accept).performClick();
            Intent booking = next(c.get(), Booking.class);
            assertEquals("2003", booking.getStringExtra("ViewBookingId"));
            assertEquals("1", booking.getStringExtra("ViewRequestIsStart"));
            assertAssigned(2003);
        }
        chosenLocation("1");
        try (ActivityController<ShowExpectedBookingDetails> c = details("2002")) {
            c.get().findViewById(R.id.decline).performClick();
            // After this button, the screen must return to the location's list with a toast, and
            // 2002 must be in the driver's declined set.
            ShadowDialog.getLatestDialog().findViewById(R.id.no).performClick();
            next(c.get(), ExpendedNumberOfBooking.class);
            assertEquals("Booking Decline Successfully", ShadowToast.getTextOfLatestToast());
            synchronized (server) {
                assertTrue(server.declined.get("101").contains(2002));
            }
        }
    }

    /**
     * True when no dialog Robolectric has seen shown is still showing, so every progress dialog
     * has been dismissed.
     */
    static boolean noDialogShown() {
        return ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing);
    }

    @Test
    public void aFailedLoadShowsTheEmptyPanelOnce() throws Exception {
        // Changing DomainName makes the loads fail. Each list screen must then show the empty
        // panel, hide the booking list and leave no dialog up.
        Prefs.putString("DomainName", "api.booking.example");
        chosenLocation("1");
        for (Class<? extends Activity> screen : java.util.Arrays.asList(ExpectedBook.class, ExpendedNumberOfBooking.class)) {
            try (ActivityController<? extends Activity> c = Robolectric.buildActivity(screen).setup()) {
                View empty = c.get().findViewById(R.id.lnrNoRecordsFound);
                StandInServer.await(() -> empty.getVisibility() == View.VISIBLE && noDialogShown());
                assertEquals(View.GONE, c.get().findViewById(R.id.lnrBooking).getVisibility());
            }
        }
    }

    @Test
    public void aRefreshDuringALoadLeavesNoDialogUp() throws Exception {
        chosenLocation("1");
        try (ActivityController<ExpendedNumberOfBooking> c = Robolectric.buildActivity(ExpendedNumberOfBooking.class)) {
            synchronized (server) {
                // The refresh is clicked straight after setup, under the server's monitor, so it
                // overlaps the first load. Afterwards the list must hold its two rows and no
                // progress dialog may remain.
                c.setup();
                shadowOf(c.get()).clickMenuItem(R.id.menu_refresh);
            }
            ListView list = c.get().findViewById(R.id.list_booking);
            StandInServer.await(() -> BookingListTest.rows(list) == 2 && noDialogShown());
        }
    }

    @Test
    public void anAcceptThatFailsAfterOneThatWorkedOpensNothing() throws Exception {
        chosenLocation("1");
        try (ActivityController<ExpendedNumberOfBooking> c = Robolectric.buildActivity(ExpendedNumberOfBooking.class).setup()) {
            ListView list = c.get().findViewById(R.id.list_booking);
            StandInServer.await(() -> BookingListTest.rows(list) == 2);
            // Accepts row 0 and then row 1, each time waiting for the progress dialog to close.
            // DomainName changes after the first accept, so the second request fails.
            for (int row = 0; row < 2; row++) {
                list.getAdapter().getView(row, null, list).findViewById(R.id.accept).performClick();
                ShadowDialog.getLatestDialog().findViewById(R.id.accept).performClick();
                Dialog progress = ShadowDialog.getLatestDialog();
                StandInServer.await(() -> !progress.isShowing());
                Prefs.putString("DomainName", "api.booking.example");
            }
            // Only the first accept may start Booking; the failed second accept starts nothing.
            assertEquals("2001", shadowOf(c.get()).getNextStartedActivity().getStringExtra("ViewBookingId"));
            assertNull(shadowOf(c.get()).getNextStartedActivity());
        }
    }

    @Test
    public void expectedBookingsLoadAndStayAfterTheScreenIsLeftAndResumed() throws Exception {
        try (ActivityController<ExpectedBooking> c = Robolectric.buildActivity(ExpectedBooking.class).setup()) {
            ListView list = c.get().findViewById(R.id.list_booking);
            StandInServer.await(() -> BookingListTest.rows(list) == 3);
            // The three rows must survive a full pause, stop, restart and resume.
            c.pause().stop().restart().resume();
            assertEquals(3, BookingListTest.rows(list));
        }
    }
}
