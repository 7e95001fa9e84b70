/*
 * Calls the blocking server classes straight from the test thread and checks the models they parse
 * from the DispatchServer's replies. It covers the vendor and verification codes, booking lists
 * and the local booking cache, availability, open bookings grouped by location with accept and
 * decline, and the final payment post. setUp resets the server to its seed state before each test,
 * so counts such as four bookings hold even though some tests change server state. Most calls take
 * base as their first argument.
 */
package com.daltavel.citytaxisoftware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.daltavel.citytaxisoftware.ActionServices.ExpendableServices;
import com.milerex.bgloc.daltavelDataAccess.AvailabilityRemoteDao;
import com.milerex.bgloc.daltavelDataAccess.BookingLocalDao;
import com.milerex.bgloc.daltavelDataAccess.BookingRemoteDAO;
import com.milerex.bgloc.daltavelDataAccess.DriverInfoDAO;
import com.milerex.bgloc.daltavelDataAccess.GetNotification;
import com.milerex.bgloc.daltavelModels.BookingDataModel;
import com.milerex.bgloc.daltavelModels.DriverInfoModel;
import com.milerex.bgloc.daltavelModels.DriverProfileModel;
import com.milerex.bgloc.daltavelUtils.Utils;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The blocking server calls, each answered by the dispatch stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RemoteDaoTest extends AppTest {
    Context ctx;
    String base;

    @Before
    public void setUp() throws Exception {
        StandInServer.fresh();
        ctx = StandInServer.signedIn();
        // base is worked out after signedIn has written DomainName into Prefs.
        base = Utils.domainServiceName(ctx);
    }

    @Test
    public void vendorCodeThenVerificationCodeSignTheDriverIn() throws Exception {
        DriverInfoDAO dao = new DriverInfoDAO();
        // A known vendor code gives status 1 with its org id and domain, and an unknown one gives
        // status 0.
        DriverInfoModel org = dao.driverCodeValidate("1", "0", "CABS01", "dev-1", "fcm-1", "0", "0");
        assertEquals(1, org.getStatus());
        assertEquals("1", org.getOrgId());
        assertEquals("cabs.example", org.getDomainName());
        assertEquals(0, dao.driverCodeValidate("1", "0", "NOPE", "dev-1", "", "0", "0").getStatus());
        assertEquals(1, dao.gcmReg("1", "CABS01", "fcm-1", "maker", "model", "15 (1.0)", "0").getStatus());

        // Code 4321 signs in driver 101 with its vehicle and IMNo. Code 1111 gives status 0 with a
        // message.
        DriverProfileModel driver = dao.getVerificationStatus(base, "1", "1", "CABS01", "4321", "", "", null, "dev-1", "", "0", "0");
        assertEquals(1, driver.getStatus());
        assertEquals("101", driver.getDriverID());
        assertEquals("356938035643809", driver.IMNo);
        assertEquals("MH12AB1234", driver.getVehicleNo());
        DriverProfileModel wrong = dao.getVerificationStatus(base, "1", "1", "CABS01", "1111", "", "", null, "dev-1", "", "0", "0");
        assertEquals(0, wrong.getStatus());
        assertEquals("Invalid verification code", wrong.getMessage());
    }

    @Test
    public void bookingListCarriesEveryKindOfBookingIntoTheLocalCache() throws Exception {
        // With "1" as the eighth argument the seed holds four bookings, covering the bill-payer,
        // company, via list and night tariff fields asserted below.
        ArrayList<BookingDataModel> list = new BookingRemoteDAO().getBookingList(base, "1", "1", "0", "101", "", "", "1", "0");
        assertEquals(4, list.size());
        assertEquals("1", list.get(0).getBillPayBy());
        assertEquals("Acme Corp", list.get(0).getCompanyName());
        assertEquals("Panvel", list.get(2).getViaList().get(1).getDropAdd());
        assertEquals("1", list.get(3).getIsNightTariffAvailable());
        assertEquals("22:00", list.get(3).getNightStartTime());

        BookingLocalDao local = new BookingLocalDao(ctx);
        // saveBooking and getBooking(1002) read back the verification code flag and code, and
        // getAllBooking(1, 0) finds all four saved rows.
        local.saveBooking(list);
        BookingDataModel coded = local.getBooking(1002);
        assertEquals(1, (int) coded.getIsCodeRequired());
        assertEquals("5824", coded.getVerificationCode());
        assertEquals(4, local.getAllBooking(1, 0).size());

        // With "8" as the eighth argument the list starts at CT1006.
        ArrayList<BookingDataModel> history = new BookingRemoteDAO().getBookingList(base, "1", "1", "0", "101", "", "", "8", "0");
        assertEquals("CT1006", history.get(0).getPNR());
        ArrayList<BookingDataModel> none = new BookingRemoteDAO().getBookingList(base, "1", "1", "0", "999", "", "", "1", "0");
        // An unknown driver gets a single model with status 0, not an empty list.
        assertEquals(1, none.size());
        assertEquals(0, none.get(0).getStatus());
    }

    @Test
    public void availabilityIsStoredAndReadBack() throws Exception {
        AvailabilityRemoteDao dao = new AvailabilityRemoteDao();
        // A call with "1" first reads "11"; one with "2" and "13" gives "13", and the next read
        // returns "13". An unknown driver gets null.
        assertEquals("11", dao.getAvailability(base, "1", "1", "101", "1", "", "", "0", "0", "cabs.example"));
        assertEquals("13", dao.getAvailability(base, "2", "1", "101", "13", "", "", "0", "0", "cabs.example"));
        assertEquals("13", dao.getAvailability(base, "1", "1", "101", "1", "", "", "0", "0", "cabs.example"));
        assertNull(dao.getAvailability(base, "1", "1", "999", "1", "", "", "0", "0", "cabs.example"));
    }

    @Test
    public void openBookingsByLocationAcceptAndDecline() throws Exception {
        ExpendableServices dispatch = new ExpendableServices();
        // Three locations are returned, Airport first with two bookings.
        ArrayList<BookingDataModel> places = dispatch.getExpendedBookingList(base, "1", "1", "101");
        assertEquals(3, places.size());
        assertEquals("Airport", places.get(0).getLocationName());
        assertEquals("2", places.get(0).getNoOfBooking());

        ArrayList<BookingDataModel> atAirport = dispatch.getExpendedNoOfBooking(base, "2", "1", "1", "101");
        assertEquals("CT2001", atAirport.get(0).getPNR());
        assertEquals("Arrivals", atAirport.get(0).getPickupAdd());

        BookingDataModel one = dispatch.getExpendedPerticularBooking(base, "3", "1", "2003", "101").get(0);
        assertEquals("Shirwal", one.getViaList().get(0).getDropAdd());
        assertEquals("1664.00", one.getEstimatedFare());

        // The first accept of 2001 gets status 1. A second call for 2001, now with "1" as the
        // fourth argument, gets 0. Action "6" on 2002 gets 1.
        assertEquals(1, dispatch.getExpendedBookingAccept(base, "5", "1", "", "101", "2001", "cabs.example").get(0).getStatus());
        assertEquals(0, dispatch.getExpendedBookingAccept(base, "5", "1", "1", "101", "2001", "cabs.example").get(0).getStatus());
        assertEquals(1, dispatch.getExpendedBookingAccept(base, "6", "1", "1", "101", "2002", "cabs.example").get(0).getStatus());
        // both Airport bookings are gone for this driver: taken, and declined
        assertEquals("Railway Station", dispatch.getExpendedBookingList(base, "1", "1", "101").get(0).getLocationName());
        // Five is one more than the four that the same call returned from the seed state.
        assertEquals(5, new BookingRemoteDAO().getBookingList(base, "1", "1", "0", "101", "", "", "1", "0").size());
    }

    @Test
    public void finalPaymentModeIsPostedForAClosedBookingOnly() throws Exception {
        String url = "https://api.booking.example/driver/SetFinalPayment";
        JSONObject body = new JSONObject().put("DomainName", "cabs.example").put("DriverId", "101").put("BookingId", "1006").put("PaymentMode", "0");
        // performPostCall is expected to return the reply body: for closed booking 1006 it starts
        // with the cash amount.
        String reply = new GetNotification().performPostCall(url, body.toString());
        assertTrue(reply, reply.startsWith("Cash payment of 872.00"));
        // body.put changes the same JSONObject, so only BookingId differs; for booking 1002 the
        // call returns null.
        assertNull(new GetNotification().performPostCall(url, body.put("BookingId", "1002").toString()));
    }
}
