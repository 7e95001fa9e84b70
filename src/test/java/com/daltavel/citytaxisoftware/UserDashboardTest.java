/*
 * Drives UserDashboard under Robolectric, starting from the signed-in context that
 * StandInServer.signedIn() prepares. One test clicks each dashboard button and checks which
 * activity it starts. The other seeds a finished booking's pending close in Prefs and in the
 * launch intent. It then waits until the dashboard clears RunningBookingId and checks what the
 * server object recorded for that booking.
 */
package com.daltavel.citytaxisoftware;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.daltavel.citytaxisoftware.Activities.Availability;
import com.daltavel.citytaxisoftware.Activities.BokingHistory;
import com.daltavel.citytaxisoftware.Activities.Booking;
import com.daltavel.citytaxisoftware.Activities.ExpectedBook;
import com.daltavel.citytaxisoftware.Activities.Profile;
import com.daltavel.citytaxisoftware.Activities.UploadDocActivity;
import com.daltavel.citytaxisoftware.Activities.UserDashboard;
import com.daltavel.citytaxisoftware.Activities.WebAccount;
import com.daltavel.citytaxisoftware.Activities.WebCreateBooking;
import com.milerex.bgloc.daltavelDataAccess.BookingLocalDao;
import com.milerex.bgloc.daltavelDataAccess.BookingRemoteDAO;
import com.milerex.bgloc.daltavelUtils.Utils;
import com.pixplicity.easyprefs.library.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.DispatchServer;

/** The driver's home: its entries, and the pending close it is handed. */
@RunWith(RobolectricTestRunner.class)
public class UserDashboardTest extends AppTest {
    Context ctx;

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so both tests start from the signed-in state and share ctx.
        ctx = StandInServer.signedIn();
    }

    @Test
    public void eachEntryOpensItsScreen() {
        // entries and screens are parallel arrays: index i pairs a button id with the activity
        // class it must open, so both must keep the same length and order.
        int[] entries = {R.id.btnBooking, R.id.btnExpectedBook, R.id.btnBookingHistory, R.id.btnAvailability,
                R.id.btnProfile, R.id.btnAccount, R.id.btnCreateBooking, R.id.btnUploadDoc};
        Class<?>[] screens = {Booking.class, ExpectedBook.class, BokingHistory.class, Availability.class,
                Profile.class, WebAccount.class, WebCreateBooking.class, UploadDocActivity.class};
        // One dashboard instance takes every click. getNextStartedActivity pops the oldest
        // recorded intent, so each assertion sees only the intent from the click just made.
        try (ActivityController<UserDashboard> c = Robolectric.buildActivity(UserDashboard.class).setup()) {
            for (int i = 0; i < entries.length; i++) {
                c.get().findViewById(entries[i]).performClick();
                Intent next = shadowOf(c.get()).getNextStartedActivity();
                assertEquals(screens[i].getName(), next.getComponent().getClassName());
            }
        }
    }

    @Test
    public void pendingCorporateCloseIsSent() throws Exception {
        DispatchServer server = StandInServer.fresh();
        // Fills the local booking table from the server's list, so booking 1001 is known locally
        // before the dashboard tries to close it.
        new BookingLocalDao(ctx).saveBooking(new BookingRemoteDAO().getBookingList(Utils.domainServiceName(ctx), "1", "1", "0", "101", "", "", "1", "0"));
        // Booking 1001 (corporate) finished, its close pending: what Booking hands over.
        Prefs.putInt("RunningBookingId", 1001);
        Prefs.putString("RunningBookingPNR", "CT1001");
        Prefs.putInt("RunningBookingStatus", 4);
        Prefs.putInt("RunningBookingClosePage", 3);
        Prefs.putDouble("RunningTotalKm", 12.0);
        // The extras carry the id as a string, while the Prefs key holds it as an int; both name
        // booking 1001.
        Intent intent = new Intent(ctx, UserDashboard.class)
                .putExtra("CloseBookingId", "1001").putExtra("CloseBookingPNR", "CT1001");
        try (ActivityController<UserDashboard> c = Robolectric.buildActivity(UserDashboard.class, intent).setup()) {
            // The close is not finished when setup returns. The test polls until RunningBookingId
            // reads 0, which shows the dashboard has cleared the running booking.
            StandInServer.await(() -> Prefs.getInt("RunningBookingId", -1) == 0);
            // Reads the bookings map under the server's monitor, so the read cannot interleave
            // with code that updates it while holding the same lock.
            synchronized (server) {
                assertEquals(8, server.bookings.get(1001).getInt("Status"));
                // The RunningTotalKm of 12.0 reaches the server as the two-decimal string 12.00.
                assertEquals("12.00", server.bookings.get(1001).getString("totalkm"));
            }
        }
    }
}
