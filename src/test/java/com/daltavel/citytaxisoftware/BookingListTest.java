/*
 * Opens the Booking list for driver 101 and checks where its rows come from. Online, they are
 * fetched from the server and cached locally. Offline, or when the fetch fails, the cached last
 * sync is shown, and an empty panel appears when the server returns nothing for the driver. Two
 * tests open the list in states that make it hand off at once: a finished booking whose close is
 * pending goes to UserDashboard. A booking id passed in the intent goes to BookingDetailPage.
 */
package com.daltavel.citytaxisoftware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;

import com.daltavel.citytaxisoftware.Activities.Booking;
import com.daltavel.citytaxisoftware.Activities.BookingDetailPage;
import com.daltavel.citytaxisoftware.Activities.UserDashboard;
import com.milerex.bgloc.daltavelDataAccess.BookingLocalDao;
import com.pixplicity.easyprefs.library.Prefs;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import standin.DispatchServer;

/** My bookings: fetched and cached online, the last sync offline, the empty panel, refresh, opening one. */
@RunWith(RobolectricTestRunner.class)
public class BookingListTest extends AppTest {
    Context ctx;
    DispatchServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.fresh();
        ctx = Drivers.signedIn();
    }

    /**
     * Returns the adapter's row count, or -1 while no adapter is set, so waits can tell an
     * unfilled list from an empty one.
     */
    static int rows(ListView list) {
        return list.getAdapter() == null ? -1 : list.getAdapter().getCount();
    }

    @Test
    public void onlineTheBookingsAreFetchedCachedListedRefreshedAndOpened() throws Exception {
        try (ActivityController<Booking> c = Robolectric.buildActivity(Booking.class).setup()) {
            ListView list = c.get().findViewById(R.id.list_booking);
            // The rows arrive after setup, so the test waits for all four. The same four are then
            // found in the local cache through getAllBooking(1, 0).
            StandInServer.await(() -> rows(list) == 4);
            assertEquals(4, new BookingLocalDao(ctx).getAllBooking(1, 0).size());

            synchronized (server) {
                // Status -1 on booking 1004 drops it from the next fetch, so the refresh menu item
                // shrinks the list to three rows.
                server.bookings.get(1004).put("Status", -1);
            }
            shadowOf(c.get()).clickMenuItem(R.id.menu_refresh);
            StandInServer.await(() -> rows(list) == 3);

            // With 1004 gone, the row at position 2 is 1003. Tapping a list row passes
            // ViewRequestIsStart "0".
            shadowOf(list).performItemClick(2);
            Intent next = shadowOf(c.get()).getNextStartedActivity();
            assertEquals(BookingDetailPage.class.getName(), next.getComponent().getClassName());
            assertEquals("1003", next.getStringExtra("ViewBookingId"));
            assertEquals("0", next.getStringExtra("ViewRequestIsStart"));
        }
    }

    @Test
    public void offlineTheLastSyncShowsWithItsNoticeAndNoBookingsShowTheEmptyPanel() throws Exception {
        Drivers.cacheBookings(ctx);
        // With no active network, the four cached rows show at once along with the last-sync
        // toast, so no wait is needed.
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        try (ActivityController<Booking> c = Robolectric.buildActivity(Booking.class).setup()) {
            assertEquals(4, rows(c.get().findViewById(R.id.list_booking)));
            assertEquals("No Internet connection. Showing Last Sync Booking.", ShadowToast.getTextOfLatestToast());
        }
        // The connection is restored and every server booking gets an empty DriverId. The fetch
        // for driver 101 then returns none, and the empty panel replaces the list.
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, true));
        synchronized (server) {
            for (JSONObject b : server.bookings.values()) {
                b.put("DriverId", "");
            }
        }
        try (ActivityController<Booking> c = Robolectric.buildActivity(Booking.class).setup()) {
            View empty = c.get().findViewById(R.id.lnrNoRecordsFound);
            StandInServer.await(() -> empty.getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, c.get().findViewById(R.id.list_booking).getVisibility());
        }
    }

    @Test
    public void aFetchTheServerFailsShowsTheLastSync() throws Exception {
        Drivers.cacheBookings(ctx);
        // An unreachable domain makes the fetch fail while online, yet the four cached rows still
        // fill the list and keep it visible.
        Prefs.putString("DomainName", "api.booking.example");
        try (ActivityController<Booking> c = Robolectric.buildActivity(Booking.class).setup()) {
            ListView list = c.get().findViewById(R.id.list_booking);
            StandInServer.await(() -> rows(list) == 4);
            assertEquals(View.VISIBLE, list.getVisibility());
        }
    }

    @Test
    public void aFinishedBookingWhoseCloseIsPendingIsHandedToTheDashboard() {
        // Status 4 with close page 3 describes a finished booking whose close is still pending.
        // Opening the list then hands it to UserDashboard with CloseBookingId and CloseBookingPNR.
        Prefs.putInt("RunningBookingId", 1001);
        Prefs.putString("RunningBookingPNR", "CT1001");
        Prefs.putInt("RunningBookingStatus", 4);
        Prefs.putInt("RunningBookingClosePage", 3);
        try (ActivityController<Booking> c = Robolectric.buildActivity(Booking.class).setup()) {
            Intent next = shadowOf(c.get()).getNextStartedActivity();
            assertEquals(UserDashboard.class.getName(), next.getComponent().getClassName());
            assertEquals("1001", next.getStringExtra("CloseBookingId"));
            assertEquals("CT1001", next.getStringExtra("CloseBookingPNR"));
        }
    }

    @Test
    public void aBookingHandedInOpensDirectlyAndItsNotificationGoes() throws Exception {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification posted under id 7 lets the test show that the one named by
        // ViewNotificationId is cancelled when the booking opens.
        nm.notify(7, new Notification());
        Intent push = new Intent(ctx, Booking.class).putExtra("ViewBookingId", "1002")
                .putExtra("ViewRequestIsStart", "1").putExtra("ViewNotificationId", 7);
        try (ActivityController<Booking> c = Robolectric.buildActivity(Booking.class, push).setup()) {
            // The list finishes itself and starts BookingDetailPage, copying the intent's id and
            // start flag across.
            StandInServer.await(() -> c.get().isFinishing());
            Intent next = shadowOf(c.get()).getNextStartedActivity();
            assertEquals(BookingDetailPage.class.getName(), next.getComponent().getClassName());
            assertEquals("1002", next.getStringExtra("ViewBookingId"));
            assertEquals("1", next.getStringExtra("ViewRequestIsStart"));
            assertNull(shadowOf(nm).getNotification(7));
        }
    }
}
