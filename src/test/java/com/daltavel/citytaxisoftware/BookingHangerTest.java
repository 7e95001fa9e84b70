/*
 * Leaves booking 1002 as if it had finished and closed without a connection. That means
 * RunningBookingStatus 4, RunningBookingClosePage 1, and the local row's status and submit flags
 * set to "0". Offline, BokingHistory lists that booking, and tapping its row opens details with
 * journey charges shown and no Start Trip. Online, BokingHistory hands the booking to
 * UserDashboard, which starts TotalFare. Submitting there empties the local pending-sync list and
 * sets status 8 on the server.
 */
package com.daltavel.citytaxisoftware;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.daltavel.citytaxisoftware.Activities.BokingHistory;
import com.daltavel.citytaxisoftware.Activities.BookingDetailPage;
import com.daltavel.citytaxisoftware.Activities.TotalFare;
import com.daltavel.citytaxisoftware.Activities.UserDashboard;
import com.milerex.bgloc.daltavelDataAccess.BookingLocalDao;
import com.pixplicity.easyprefs.library.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.DispatchServer;

/** The booking hanger: bookings closed offline wait there, and are submitted once online. */
@RunWith(RobolectricTestRunner.class)
public class BookingHangerTest extends AppTest {
    Context ctx;
    DispatchServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.fresh();
        ctx = Drivers.signedIn();
        // The bookings are cached first, so the update below acts on the cached row of booking
        // 1002.
        Drivers.cacheBookings(ctx);
        // Booking 1002 finished and closed without a connection: what LocationDashboard and TotalFare leave.
        Prefs.putInt("RunningBookingId", 1002);
        Prefs.putInt("RunningBookingStatus", 4);
        Prefs.putInt("RunningBookingClosePage", 1);
        new BookingLocalDao(ctx).updateSatusandSubmitStatus(1002, "0", "0", "0", "0");
    }

    @Test
    public void offlineTheBookingsClosedOfflineAreListedAndARowOpensItsDetails() throws Exception {
        // A null active network makes the app see no connection.
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Intent details;
        try (ActivityController<BokingHistory> c = Robolectric.buildActivity(BokingHistory.class).setup()) {
            ListView list = c.get().findViewById(R.id.list_booking_history);
            // Of the four cached bookings, only the one closed offline appears as a row.
            assertEquals(1, BookingListTest.rows(list));
            assertEquals("PNR : CT1002", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.txtPnr)).getText().toString());
            // Tapping the row passes ViewBookingId as a string, and that intent is reused below to
            // open the detail page.
            shadowOf(list).performItemClick(0);
            details = shadowOf(c.get()).getNextStartedActivity();
            assertEquals("1002", details.getStringExtra("ViewBookingId"));
        }
        try (ActivityController<BookingDetailPage> c = Robolectric.buildActivity(BookingDetailPage.class, details).setup()) {
            // The closed booking shows its journey charges and hides the start-trip header.
            assertEquals(View.VISIBLE, c.get().findViewById(R.id.lay_journeycharges).getVisibility());
            assertEquals(View.GONE, c.get().findViewById(R.id.lytHeaderStartTrip).getVisibility());
        }
    }

    @Test
    public void onlineAPendingOneIsHandedToTheDashboardAndSubmitted() throws Exception {
        Intent handed;
        // With the default connected network, opening the list hands the pending booking straight
        // to UserDashboard under HistoryBookingId.
        try (ActivityController<BokingHistory> c = Robolectric.buildActivity(BokingHistory.class).setup()) {
            handed = shadowOf(c.get()).getNextStartedActivity();
            assertEquals(UserDashboard.class.getName(), handed.getComponent().getClassName());
            assertEquals("1002", handed.getStringExtra("HistoryBookingId"));
        }
        Intent fare;
        try (ActivityController<UserDashboard> c = Robolectric.buildActivity(UserDashboard.class, handed).setup()) {
            fare = shadowOf(c.get()).getNextStartedActivity();
            assertEquals(TotalFare.class.getName(), fare.getComponent().getClassName());
        }
        try (ActivityController<TotalFare> c = Robolectric.buildActivity(TotalFare.class, fare).setup()) {
            // All four charges are set to 0 so they pass the limits TotalFare checks before it
            // submits.
            for (int id : new int[] {R.id.edt_toll, R.id.edt_parking, R.id.edt_state, R.id.edt_refresh}) {
                ((EditText) c.get().findViewById(id)).setText("0");
            }
            c.get().findViewById(R.id.btngo).performClick();
            // The pending-sync list is empty only after the close is submitted, and the server's
            // status of 8 confirms that it arrived.
            StandInServer.await(() -> new BookingLocalDao(ctx).getPendingSyncBooking().isEmpty());
            synchronized (server) {
                assertEquals(8, server.bookings.get(1002).getInt("Status"));
            }
        }
    }
}
