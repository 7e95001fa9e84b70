package com.daltavel.citytaxisoftware;

import android.content.Context;

import com.milerex.bgloc.daltavelDataAccess.BookingLocalDao;
import com.milerex.bgloc.daltavelDataAccess.BookingRemoteDAO;
import com.milerex.bgloc.daltavelDataAccess.UserLocalDAO;
import com.milerex.bgloc.daltavelUtils.Utils;

/** Driver 101 signed in as the verification screen leaves him: Prefs and the local profile row. */
public final class Drivers {
    private Drivers() {
    }

    public static Context signedIn() {
        Context ctx = StandInServer.signedIn();
        new UserLocalDAO(ctx).saveUser("CABS01", "101", "Ravi Kumar", "", "", "9800000001", "", "", "", "", "", "Sedan", "MH12AB1234");
        return ctx;
    }

    /** The driver's bookings fetched and cached locally, as the booking list does. */
    public static void cacheBookings(Context ctx) throws Exception {
        new BookingLocalDao(ctx).saveBooking(new BookingRemoteDAO().getBookingList(Utils.domainServiceName(ctx), "1", "1", "0", "101", "", "", "1", "0"));
    }
}
