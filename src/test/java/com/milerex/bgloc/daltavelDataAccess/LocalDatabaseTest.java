/*
 * Exercises the app's database-backed DAOs through a context from TestSupport.prefs().
 * UserLocalDAO covers the driver profile, BookingLocalDao the booking cache, and LocationData the
 * trip track, long-distance legs and driver log. The booking rows are shared: the trip test writes
 * kilometres and times through LocationData and reads them back through BookingLocalDao. Each test
 * saves rows, reads them back through the matching getters, and then checks what the update and
 * delete calls leave behind. The two static helpers build the booking and location models the
 * tests save.
 */
package com.milerex.bgloc.daltavelDataAccess;

import com.daltavel.citytaxisoftware.AppTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.daltavel.citytaxisoftware.TestSupport;
import com.milerex.bgloc.daltavelModels.BookingDataModel;
import com.milerex.bgloc.daltavelModels.DriverProfileModel;
import com.milerex.bgloc.daltavelModels.LocationModel;
import com.milerex.bgloc.daltavelModels.LongDistanceCalculationData;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LocalDatabaseTest extends AppTest {
    private Context context;

    @Before
    public void setUp() {
        context = TestSupport.prefs();
    }

    @Test
    public void driverProfileIsSavedAndReadBack() {
        UserLocalDAO dao = new UserLocalDAO(context);
        // saveUser takes the profile as thirteen positional strings and reports 1 for the save;
        // the test reads back only the fields it has getters for.
        assertEquals(1, dao.saveUser("dev-1", "42", "Ravi Kumar", "Main Road", "", "9000000001", "", "",
                "DL-1", "2030-01-01", "https://cabs.example/img/42.png", "Swift Dzire", "KA01AB1234"));
        DriverProfileModel profile = dao.getUserInfo();
        assertEquals("Ravi Kumar", profile.getName());
        assertEquals("9000000001", profile.getMobileNo());
        assertEquals("42", profile.getDriverID());
        assertEquals("Swift Dzire", profile.getVehicleName());
        assertEquals("KA01AB1234", profile.getVehicleNo());
        assertEquals("https://cabs.example/img/42.png", profile.getDriverImages());
    }

    @Test
    public void bookingCacheKeepsClosedBookingsPendingUntilSubmitted() {
        BookingLocalDao dao = new BookingLocalDao(context);
        // Saves three bookings with status 1 in one call that returns 1; getAllBooking(1, 0) then
        // finds all three.
        assertEquals(1, dao.saveBooking(new ArrayList<>(Arrays.asList(booking(101, 1), booking(102, 1), booking(103, 1)))));
        assertEquals(3, dao.getAllBooking(1, 0).size());
        assertEquals("PNR101", dao.getBooking(101).getPNR());
        // An unknown id yields a model with id 0 rather than null, so callers can test the id.
        assertEquals(0, dao.getBooking(999).getBookingId());

        // Closing 101 sets its status to 8 and stores the four values, the first of which reads
        // back as the toll. After 102's signature is saved, getAllBooking(8, 1) finds both closed
        // bookings.
        dao.updateSatusandSubmitStatus(101, "10", "20", "30", "40");
        dao.updateSubmitSignature(102, "c2lnbmF0dXJl");
        BookingDataModel closed = dao.getBooking(101);
        assertEquals(8, closed.getStatus());
        assertEquals("10", closed.getToll());
        assertEquals("c2lnbmF0dXJl", dao.getBooking(102).getmSignature());
        assertEquals(2, dao.getAllBooking(8, 1).size());
        // Both closed bookings stay in the pending-sync list, in id order.
        assertEquals(Arrays.asList(101, 102), dao.getPendingSyncBooking());

        // A refresh of the list drops only the unsubmitted current bookings.
        assertEquals(1, dao.deletebookingList(1));
        // deletebookingList(1) removed the single remaining status-1 row (103) and returned 1; the
        // two closed rows are still pending.
        assertEquals(0, dao.getAllBooking(1, 0).size());
        assertEquals(2, dao.getPendingSyncBooking().size());
    }

    @Test
    public void tripTrackIsExportedAndClearedBeforeTheNextTrip() throws Exception {
        new BookingLocalDao(context).saveBooking(new ArrayList<>(Arrays.asList(booking(7, 1))));
        LocationData data = new LocationData(context);
        // saveTrackingLocation returns the new row id, which grows with each save. The last id is
        // matched later against the exported Id field.
        int first = data.saveTrackingLocation(fix("12.9701", "1700000000000"));
        data.saveTrackingLocation(fix("12.9702", "1700000002000"));
        int last = data.saveTrackingLocation(fix("12.9703", "1700000004000"));
        assertTrue(first > 0 && last > first);

        // For booking 7, the except-last export leaves out the newest of the three fixes and the
        // all-data export has every one. The last-location export holds only the newest, with its
        // Lat, Id and Time.
        assertEquals(2, data.getJsonLocationLocalExceptLast("7").length());
        assertEquals(3, data.getJsonLocationLocalAllData("7").length());
        JSONArray lastFix = data.getJsonLastLocationLocal("7");
        assertEquals(1, lastFix.length());
        assertEquals("12.9703", lastFix.getJSONObject(0).getString("Lat"));
        assertEquals(String.valueOf(last), lastFix.getJSONObject(0).getString("Id"));
        assertEquals("1700000004000", lastFix.getJSONObject(0).getString("Time"));

        // These updates write into booking 7's row. The third argument of updateEndKm comes back
        // as the booking's waiting time.
        assertTrue(data.updateStartKm("1200", "7"));
        assertTrue(data.updateEndKm("1235", "7", "300"));
        assertTrue(data.updateJaurnayStartTime("18/12/2026 10:00:00", "7"));
        assertTrue(data.updateJaurnayEndTime("18/12/2026 11:00:00", "7"));
        BookingDataModel booking = new BookingLocalDao(context).getBooking(7);
        assertEquals("1200", booking.getStartkm());
        assertEquals("1235", booking.getEndkm());
        assertEquals("300", booking.getWaitingTime());
        assertEquals("18/12/2026 10:00:00", booking.getJaurnayStartDate());
        assertEquals("18/12/2026 11:00:00", booking.getJaurnayEndDate());

        // Adds one long-distance leg and one log entry, so the clear-all call is seen to empty all
        // three tables.
        data.saveLongDistance(7, 12.97, 77.59, 13.0, 77.6, 3500, "Day", "now", last, 4);
        data.saveDriverBroadcast(7, "Apps Start", "resumed", "now");
        data.deleteAllTableBeforeBookingStart();
        assertEquals(0, data.getJsonLocationLocalAllData("7").length());
        assertEquals(0, data.getLongDistanceCalculation("7").size());
        assertEquals(0, data.getDriverLogList().size());
    }

    @Test
    public void unsyncedRowCountClosesItsCursor() throws Exception {
        LocationData data = new LocationData(context);
        data.saveTrackingLocation(fix("12.9701", "1700000000000"));
        assertEquals(1, data.getRowCount());
        // cursor is a private field, read by reflection; getRowCount must leave it closed after
        // counting the single saved fix.
        Field cursor = LocationData.class.getDeclaredField("cursor");
        cursor.setAccessible(true);
        assertTrue(((Cursor) cursor.get(data)).isClosed());
    }

    @Test
    public void longDistanceLegsAreQueuedInOrderAndRemovedByAppsIdOrBooking() {
        LocationData data = new LocationData(context);
        // The arguments run: booking id, from lat/lng, to lat/lng, distance, mode, time, apps id
        // and km-by-time, as the getters below confirm. Each save returns 1.
        assertEquals(1, data.saveLongDistance(7, 12.97, 77.59, 13.0, 77.6, 3500, "Day", "t1", 11, 4));
        assertEquals(1, data.saveLongDistance(7, 13.0, 77.6, 13.1, 77.7, 12000, "Night", "t2", 12, 15));
        ArrayList<LongDistanceCalculationData> legs = data.getLongDistanceCalculation("7");
        assertEquals(2, legs.size());
        // Legs come back in insertion order, so index 1 is the second, Night leg.
        LongDistanceCalculationData leg = legs.get(1);
        assertEquals(7, leg.getBookingId());
        assertEquals(13.1, leg.getToLat(), 1e-9);
        assertEquals(77.7, leg.getToLong(), 1e-9);
        assertEquals(12000, leg.getDistance(), 1e-9);
        assertEquals("Night", leg.getMode());
        assertEquals(12, leg.getAppsid());
        assertEquals(15, leg.getKmAccordingToTime());

        // Deleting by apps id 11 removes only the first leg; deleting by booking 7 then removes
        // the rest.
        data.deleteLongDistanceTableContentAppsId(11);
        assertEquals(12, data.getLongDistanceCalculation("7").get(0).getAppsid());
        data.deleteLongDistanceTableContent(7);
        assertEquals(0, data.getLongDistanceCalculation("7").size());
    }

    @Test
    public void driverLogIsQueuedUntilSent() {
        LocationData data = new LocationData(context);
        data.saveDriverBroadcast(7, "Apps Start", "resumed", "18/12/2026 10:00:00");
        data.saveDriverBroadcast(0, "Device Switched On", "boot", "18/12/2026 10:05:00");
        // Entries come back in the order saved, each with its booking id, title, body and
        // date-time.
        ArrayList<BroadCastLog> log = data.getDriverLogList();
        assertEquals(2, log.size());
        assertEquals(7, log.get(0).getBookingid());
        assertEquals("Device Switched On", log.get(1).getTitle());
        assertEquals("boot", log.get(1).getBody());
        assertEquals("18/12/2026 10:05:00", log.get(1).getDatetime());
        // Deleting with booking 7 leaves an empty list rather than null, and the entry saved with
        // booking 0 is gone too.
        data.deleteDriverLogList(7);
        assertNotNull(data.getDriverLogList());
        assertEquals(0, data.getDriverLogList().size());
    }

    /**
     * Builds a minimal booking whose PNR comes from the id; for example, 101 gives PNR101, which
     * the cache test checks.
     */
    private static BookingDataModel booking(int id, int status) {
        BookingDataModel b = new BookingDataModel();
        b.setBookingId(id);
        b.setPNR("PNR" + id);
        b.setStatus(status);
        b.setPickupAdd("MG Road");
        return b;
    }

    /**
     * Builds a location row for booking 7 with a fixed longitude and distance. The latitude and
     * time string vary per call, so the exported fixes can be told apart.
     */
    private static LocationModel fix(String lat, String time) {
        LocationModel m = new LocationModel();
        m.setLat(lat);
        m.setLng("77.5946");
        m.setDist("120");
        m.setTime(time);
        m.setJourneyStatus("3");
        m.setBookingID("7");
        return m;
    }
}
