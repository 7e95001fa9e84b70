/*
 * Tests the uploads made during a trip and the closing of a trip against DispatchServer. Each test
 * starts with a fresh server, a signed-in driver and a LocationData on that context, then writes
 * local rows or Prefs, calls one service class, and waits with StandInServer.await until the local
 * rows or the server's collections reach the expected state. online switches the device's
 * connectivity, fix stores a tracking row directly, and post and close send requests through
 * CallVolleyeApi with a Screen context. runningTrip loads the server's bookings and marks one as
 * running, and both closing tests start from it.
 */
package com.daltavel.citytaxisoftware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.VolleyError;
import com.milerex.bgloc.daltavelDataAccess.BookingLocalDao;
import com.milerex.bgloc.daltavelDataAccess.BookingRemoteDAO;
import com.milerex.bgloc.daltavelDataAccess.LocationData;
import com.milerex.bgloc.daltavelModels.LocationModel;
import com.milerex.bgloc.daltavelServices.BookingClosing;
import com.milerex.bgloc.daltavelServices.BookingLocationUpdate;
import com.milerex.bgloc.daltavelServices.DriverLocationUpdate;
import com.milerex.bgloc.daltavelServices.DriverLogSave;
import com.milerex.bgloc.daltavelServices.LongDistanceManage;
import com.milerex.bgloc.daltavelUtils.Utils;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.DispatchServer;
import standin.GoogleStandIn;

/** The uploads made while a trip runs, and the end of a trip, against the dispatch stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TrackingServicesTest extends AppTest {
    Context ctx;
    DispatchServer server;
    LocationData ld;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.fresh();
        // ld is built after signedIn, on the context it returns.
        ctx = StandInServer.signedIn();
        ld = new LocationData(ctx);
    }

    /**
     * A null active network makes ConnectivityManager report no connection; up gives a connected
     * mobile network.
     */
    void online(boolean up) {
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(up
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, true) : null);
    }

    /**
     * Writes a tracking row straight into LocationData with the current wall time and journey
     * status "3", with no GPS fix involved.
     */
    void fix(int bookingId, double lat, double lng) {
        LocationModel m = new LocationModel();
        m.setBookingID(String.valueOf(bookingId));
        m.setLat(String.valueOf(lat));
        m.setLng(String.valueOf(lng));
        m.setTime(String.valueOf(System.currentTimeMillis()));
        m.setJourneyStatus("3");
        ld.saveTrackingLocation(m);
    }

    @Test
    public void liveLocationIsPostedAndTheSyncTimeKept() throws Exception {
        new DriverLocationUpdate().SendDriverLocationToServer(ctx, 1002, 101, "Ravi Kumar", "dev-1", 3, 18.53, 73.89, "1");
        // A nonzero DriverLastSyncDateTime shows the reply was handled, and lastLocations is keyed
        // by driver id.
        StandInServer.await(() -> Prefs.getLong("DriverLastSyncDateTime", 0) > 0);
        synchronized (server) {
            assertEquals("18.53", server.lastLocations.get("101").getString("latitude"));
            assertEquals("1", server.lastLocations.get("101").getString("IsNotiy"));
        }
    }

    @Test
    public void liveLocationOverHttpIsPostedOffTheMainThread() throws Exception {
        // The loop sleeps up to 150 × 100 ms = 15 s without idling the main looper, so a post that
        // needed the main thread would never finish and the assert would fail.
        new DriverLocationUpdate().SendDriverLocationToServerHttp(ctx, 1002, 101, "Ravi Kumar", "dev-1", 3, 18.53, 73.89, "1");
        // the main looper is left still: the blocking post runs on a thread of its own
        for (int i = 0; i < 150 && Prefs.getLong("DriverLastSyncDateTime", 0) == 0; i++) {
            Thread.sleep(100);
        }
        assertTrue(Prefs.getLong("DriverLastSyncDateTime", 0) > 0);
        synchronized (server) {
            assertEquals("18.53", server.lastLocations.get("101").getString("latitude"));
        }
    }


    @Test
    public void logAndLocationUploadsStopTheirRequestQueues() throws Exception {
        // Taken first, so the last await checks that each of the three uploads' request queues was
        // stopped, not that no Volley threads exist at all.
        long before = TestSupport.volleyThreads();
        new DriverLogSave().SaveLogServer(ctx, "Trip", "Guest on board");
        new DriverLogSave().SendLogErrorMessage(ctx, "Meter", "No fix");
        new DriverLocationUpdate().SendDriverLocationToServer(ctx, 1002, 101, "Ravi Kumar", "dev-1", 3, 18.53, 73.89, "1");
        StandInServer.await(() -> server.driverLog.size() == 1 && server.errorLog.size() == 1 && server.lastLocations.size() == 1);
        StandInServer.await(() -> TestSupport.volleyThreads() <= before);
    }

    @Test
    public void logKeptOfflineIsSentWithTheNextEntriesOnline() throws Exception {
        DriverLogSave log = new DriverLogSave();
        // Offline, the entry is kept in the local driver log with the network suffix appended to
        // its body.
        online(false);
        log.SaveLogServer(ctx, "Trip", "Arrived at pickup");
        StandInServer.await(() -> ld.getDriverLogList().size() == 1);
        assertTrue(ld.getDriverLogList().get(0).getBody().endsWith("(Network : Flase)"));

        online(true);
        log.SaveLogServer(ctx, "Trip", "Guest on board");
        log.SaveLogServer(ctx, "Trip", "Trip started");
        // Both conditions together: the kept entry was sent and removed locally, and all three
        // entries reached the server, with the kept one first.
        StandInServer.await(() -> ld.getDriverLogList().isEmpty() && server.driverLog.size() >= 3);
        synchronized (server) {
            List<String> bodies = new ArrayList<>();
            for (JSONObject entry : server.driverLog) {
                bodies.add(entry.getString("Body"));
            }
            assertEquals("Arrived at pickup (Network : Flase)", bodies.get(0));
            assertTrue(bodies.toString(), bodies.contains("Guest on board") && bodies.contains("Trip started"));
        }
    }

    @Test
    public void trackRowsAreSentOnceThenTheRestAtClose() throws Exception {
        // Four rows at latitudes 18.550 to 18.553. The first upload sends every row except the
        // last, so 3 reach the server and 1 stays local; the complete upload then sends it, giving
        // 4, and marks 1003 complete.
        for (int i = 0; i < 4; i++) {
            fix(1003, 18.55 + i * 0.001, 73.78);
        }
        new BookingLocationUpdate().SendBookingLocationToServer(ctx, 1003);
        StandInServer.await(() -> ld.getJsonLocationLocalExceptLast("1003").length() == 0);
        assertEquals(1, ld.getJsonLocationLocalAllData("1003").length());
        synchronized (server) {
            assertEquals(3, server.tracks.get(1003).size());
        }
        new BookingLocationUpdate().SendCompleteBookingLocationToServer(ctx, 1003);
        StandInServer.await(() -> ld.getJsonLocationLocalAllData("1003").length() == 0);
        synchronized (server) {
            assertEquals(4, server.tracks.get(1003).size());
            assertTrue(server.completeTracks.contains(1003));
        }
    }

    @Test
    public void offlineLegAddsOnlyWhatTheRouteAddsCappedByTravelTime() throws Exception {
        // Both running totals start at 5.0 km, and two offline legs between the same points, each
        // with 1000 m already metered, are stored.
        Prefs.putInt("RunningBookingId", 1003);
        Prefs.putDouble("RunningTotalKm", 5.0);
        Prefs.putDouble("RunningTotalDayKm", 5.0);
        ld.saveLongDistance(1003, 18.50, 73.80, 18.51, 73.81, 1000, "Day", Utils.getTrackingDate(), 7, 3000);
        ld.saveLongDistance(1003, 18.50, 73.80, 18.51, 73.81, 1000, "Day", Utils.getTrackingDate(), 8, 1500);
        new LongDistanceManage().LongLatLngCalculation(ctx, "Location");
        StandInServer.await(() -> ld.getLongDistanceCalculation("1003").isEmpty());

        double route = Math.round(GoogleStandIn.gridMetres(18.50, 73.80, 18.51, 73.81));
        // Only the route's metres beyond the 1000 already counted are added, plus 0.5 km: a route
        // of 1600 m gives 5.0 + 0.6 + 0.5 = 6.1.
        double expected = 5.0 + (route - 1000) / 1000 + 0.5;
        assertEquals(expected, Prefs.getDouble("RunningTotalKm", 0), 1e-6);
        assertEquals(expected, Prefs.getDouble("RunningTotalDayKm", 0), 1e-6);
    }

    /** A context like TotalFare's: receives CallVolleyeApi's replies. */
    static class Screen extends ContextWrapper implements CallVolleyeApi.GeneralCallbacks {
        JSONObject reply;

        Screen(Context base) {
            super(base);
        }

        public void VolleyResponse(JSONObject response, String callType) {
            reply = response;
        }

        public void VolleyErrorResponse(VolleyError error, String callType) {
            reply = new JSONObject();
        }
    }

    JSONObject post(String url, Map<String, String> body) throws Exception {
        final Screen screen = new Screen(ctx);
        // Every post uses callType "closebooking", the cancel request included.
        CallVolleyeApi.callApi(screen, body, url, "closebooking");
        StandInServer.await(() -> screen.reply != null);
        return screen.reply.getJSONArray("Cargo").getJSONObject(0);
    }

    /**
     * Closes with start 1000 km, end 1050 km, 1500 s waiting, 3600 s riding, toll 100 and park 50,
     * and sends the booking's last local location as Track.
     */
    JSONObject close(int bookingId) throws Exception {
        Map<String, String> body = new HashMap<>();
        body.put("BookingId", String.valueOf(bookingId));
        body.put("DriverId", "101");
        body.put("StartKm", "1000.0");
        body.put("EndKm", "1050.0");
        body.put("TotalKm", "50.0");
        body.put("StartDateTime", "20/12/2026 11:00:00");
        body.put("EndDateTime", "20/12/2026 14:30:00");
        body.put("WaitingTimeSec", "1500");
        body.put("RidingTimeSec", "3600");
        body.put("Toll", "100");
        body.put("Park", "50");
        body.put("Track", ld.getJsonLastLocationLocal(String.valueOf(bookingId)).toString());
        return post(Utils.domainServiceName(ctx) + "/SetOnlineBookingTracking", body);
    }

    BookingLocalDao runningTrip(int bookingId) throws Exception {
        BookingLocalDao local = new BookingLocalDao(ctx);
        // The booking list is fetched from the server and saved before the booking is marked as
        // running, with one tracking row and 50.0 km.
        local.saveBooking(new BookingRemoteDAO().getBookingList(Utils.domainServiceName(ctx), "1", "1", "0", "101", "", "", "1", "0"));
        Prefs.putInt("RunningBookingId", bookingId);
        Prefs.putDouble("RunningTotalKm", 50.0);
        Prefs.putInt("DriverStatus", 1);
        fix(bookingId, 18.53, 73.89);
        return local;
    }

    @Test
    public void closedTripIsPricedThenEndedLocally() throws Exception {
        BookingLocalDao local = runningTrip(1002);
        // Marks the booking as pending sync, which the clear must undo.
        local.updateSatusandSubmitStatus(1002, "100", "0", "50", "0");
        assertEquals(1, local.getPendingSyncBooking().size());

        JSONObject bill = close(1002);
        assertEquals("1", bill.getString("Status"));
        assertEquals("120.00", bill.getString("KmFare"));
        assertEquals("20.00", bill.getString("WaitingAmount"));
        assertEquals("1231.50", bill.getString("NetTotalAmount"));

        // After a close, the running Prefs reset and DriverStatus returns to 11. The booking and
        // its one tracking row stay in local storage, and it is no longer pending.
        new BookingClosing().ClearBookingCancelOrClose(ctx, 1002, true, false, false);
        assertEquals(0, Prefs.getInt("RunningBookingId", -1));
        assertEquals(0.0, Prefs.getDouble("RunningTotalKm", -1), 0);
        assertEquals(11, Prefs.getInt("DriverStatus", 0));
        assertEquals(0, local.getPendingSyncBooking().size());
        assertEquals(1002, local.getBooking(1002).getBookingId());
        assertEquals(1, ld.getJsonLocationLocalAllData("1002").length());
    }

    @Test
    public void cancelledTripCannotBeClosedAndIsDroppedLocally() throws Exception {
        BookingLocalDao local = runningTrip(1002);
        Map<String, String> cancel = new HashMap<>();
        cancel.put("DomainName", "cabs.example");
        cancel.put("OrgId", "1");
        cancel.put("DriverId", "101");
        cancel.put("BookingId", "1002");
        cancel.put("Reason", "Guest not at pickup");
        // The cancel goes to a fixed URL rather than domainServiceName, and once it is accepted
        // the close request returns status "-1".
        assertEquals("1", post("https://api.taxidispatch.example/driver/DriverCancelBooking", cancel).getString("Status"));
        assertEquals("-1", close(1002).getString("Status"));

        // Unlike the closed-trip clear, this call also removes the booking (getBooking then gives
        // id 0), leaving 3 bookings and no tracking rows for 1002.
        new BookingClosing().ClearBookingCancelOrClose(ctx, 1002, true, true, true);
        assertEquals(0, Prefs.getInt("RunningBookingId", -1));
        assertEquals(0, local.getBooking(1002).getBookingId());
        assertEquals(3, local.getAllBooking(1, 0).size());
        assertEquals(0, ld.getJsonLocationLocalAllData("1002").length());
    }
}
