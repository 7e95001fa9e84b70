/*
 * Opens BookingDetailPage on bookings cached locally from the server. The ViewBookingId extra
 * picks the booking and the ViewRequestIsStart extra says whether to start it. Tests check the
 * text fields and whether the booker block and via section are visible. They confirm the
 * start-trip dialog and inspect the LocationDashboard intent and the Running* Prefs it leaves.
 * With isStart 1, a pickup two minutes away starts the trip and one thirty minutes away does not.
 */
package com.daltavel.citytaxisoftware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.daltavel.citytaxisoftware.Activities.BookingDetailPage;
import com.daltavel.citytaxisoftware.Activities.LocationDashboard;
import com.milerex.bgloc.daltavelDataAccess.BookingLocalDao;
import com.milerex.bgloc.daltavelModels.BookingDataModel;
import com.pixplicity.easyprefs.library.Prefs;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.DispatchServer;

/** Booking details: its fields, booker block and via stops; starting the trip by hand or on its own. */
@RunWith(RobolectricTestRunner.class)
public class BookingDetailTest extends AppTest {
    Context ctx;
    DispatchServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.fresh();
        // Drivers.signedIn also saves the local profile row for driver 101.
        ctx = Drivers.signedIn();
    }

    /**
     * Both extras go in as strings; the booking list passes "0" the same way when a row is tapped.
     */
    ActivityController<BookingDetailPage> open(String id, String isStart) {
        return Robolectric.buildActivity(BookingDetailPage.class, new Intent(ctx, BookingDetailPage.class)
                .putExtra("ViewBookingId", id).putExtra("ViewRequestIsStart", isStart)).setup();
    }

    static String text(BookingDetailPage page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void fieldsBookerBlockAndViaStopsShow() throws Exception {
        synchronized (server) {
            // The booker name is set before cacheBookings so the cached copy of 1002 carries it.
            server.bookings.get(1002).put("CompanyUserName", "R. Shah");
        }
        Drivers.cacheBookings(ctx);
        // Booking 1003 has two via stops, so the via header shows and the recycler holds two
        // items. Its booker block stays hidden.
        try (ActivityController<BookingDetailPage> c = open("1003", "0")) {
            assertEquals("CT1003", text(c.get(), R.id.txtpnr));
            assertEquals("Meera Iyer", text(c.get(), R.id.txtCostumer));
            assertEquals("Mumbai CST", text(c.get(), R.id.txtdropaddr));
            assertEquals(View.VISIBLE, c.get().findViewById(R.id.txtVia).getVisibility());
            assertEquals(2, ((RecyclerView) c.get().findViewById(R.id.viarecyclerView)).getAdapter().getItemCount());
            assertEquals(View.GONE, c.get().findViewById(R.id.txtHeaderbookerinfo).getVisibility());
        }
        // Booking 1002 now has a booker name, so the block shows with it, and it has no via stops.
        try (ActivityController<BookingDetailPage> c = open("1002", "0")) {
            assertEquals(View.VISIBLE, c.get().findViewById(R.id.txtHeaderbookerinfo).getVisibility());
            assertEquals("R. Shah", text(c.get(), R.id.txtbookname));
            assertEquals(View.GONE, c.get().findViewById(R.id.txtVia).getVisibility());
        }
        // Corporate booking 1001 has a booker, but is marked not to show him.
        try (ActivityController<BookingDetailPage> c = open("1001", "0")) {
            assertEquals(View.GONE, c.get().findViewById(R.id.txtHeaderbookerinfo).getVisibility());
        }
    }

    @Test
    public void confirmingStartsTheTripWithTheRunningStateReset() throws Exception {
        Drivers.cacheBookings(ctx);
        // Running km and waiting time are seeded non-zero so the test can show that starting the
        // trip resets both to zero.
        Prefs.putDouble("RunningTotalKm", 7.5);
        Prefs.putLong("RunningTotalWaiting", 120);
        try (ActivityController<BookingDetailPage> c = open("1002", "0")) {
            // Starting needs confirmation. The click only raises a dialog, and only its accept
            // button launches LocationDashboard with RunningBookingId 1002 and IsNew 1.
            c.get().findViewById(R.id.lytHeaderStartTrip).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.accept).performClick();
            Intent next = shadowOf(c.get()).getNextStartedActivity();
            assertEquals(LocationDashboard.class.getName(), next.getComponent().getClassName());
            assertEquals(1002, next.getIntExtra("RunningBookingId", 0));
            assertEquals(1, next.getIntExtra("IsNew", 0));
        }
        // These Prefs are checked after the controller closes, showing they persist once the page
        // is gone: id 1002, PNR CT1002 and status 1.
        assertEquals(1002, Prefs.getInt("RunningBookingId", 0));
        assertEquals("CT1002", Prefs.getString("RunningBookingPNR", ""));
        assertEquals(1, Prefs.getInt("RunningBookingStatus", 0));
        assertEquals(0.0, Prefs.getDouble("RunningTotalKm", -1), 0);
        assertEquals(0, Prefs.getLong("RunningTotalWaiting", -1));
    }

    @Test
    public void openedToStartItStartsOnlyWithinFiveMinutesOfPickup() throws Exception {
        // Pickup values come from the device clock in the local zone as dd/MM/yyyy and HH:mm
        // strings. 1002 gets a pickup two minutes ahead and 1004 one thirty minutes ahead.
        SimpleDateFormat day = new SimpleDateFormat("dd/MM/yyyy"), time = new SimpleDateFormat("HH:mm");
        Date soon = new Date(System.currentTimeMillis() + 2 * 60000), later = new Date(System.currentTimeMillis() + 30 * 60000);
        synchronized (server) {
            server.bookings.get(1002).put("PickDate", day.format(soon)).put("PickUpTime", time.format(soon));
            server.bookings.get(1004).put("PickDate", day.format(later)).put("PickUpTime", time.format(later));
        }
        Drivers.cacheBookings(ctx);
        // Booking 1004's pickup is thirty minutes off, so opening it with isStart 1 starts no
        // activity.
        try (ActivityController<BookingDetailPage> c = open("1004", "1")) {
            assertNull(shadowOf(c.get()).getNextStartedActivity());
        }
        // Booking 1002's pickup is two minutes off, so the trip starts at once with no dialog, and
        // RunningBookingId is set.
        try (ActivityController<BookingDetailPage> c = open("1002", "1")) {
            Intent next = shadowOf(c.get()).getNextStartedActivity();
            assertEquals(LocationDashboard.class.getName(), next.getComponent().getClassName());
            assertEquals(1002, Prefs.getInt("RunningBookingId", 0));
        }
    }

    @Test
    public void aBookingStoredWithoutBookerFieldsOpensWithTheBookerBlockHidden() throws Exception {
        // Only id, status and isBookerDisplay "0" are set, so every other field stays at the
        // model's default. The page must still open and keep the booker block hidden.
        BookingDataModel b = new BookingDataModel();
        b.setBookingId(1009);
        b.setStatus(1);
        b.setIsBookerDisplay("0");
        new BookingLocalDao(ctx).saveBooking(new java.util.ArrayList<>(java.util.Collections.singletonList(b)));
        try (ActivityController<BookingDetailPage> c = open("1009", "0")) {
            assertEquals(View.GONE, c.get().findViewById(R.id.txtHeaderbookerinfo).getVisibility());
        }
    }
}
