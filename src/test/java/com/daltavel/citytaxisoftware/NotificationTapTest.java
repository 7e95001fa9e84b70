/*
 * Feeds SplashScreen the extras a tapped push notification carries (title, body, flag, booking id
 * and a PNR), then checks which screen it starts and which preferences and local records change.
 * start and screen come from StartRouteTest, and the context comes from its permitted setup with a
 * driver signed in. In the cancel cases, UserDashboard is built from the forwarded intent so the
 * cancellation notice can be read from the latest alert dialog.
 */
package com.daltavel.citytaxisoftware;

import static com.daltavel.citytaxisoftware.StartRouteTest.screen;
import static com.daltavel.citytaxisoftware.StartRouteTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.daltavel.citytaxisoftware.Activities.BroadCastActivity;
import com.daltavel.citytaxisoftware.Activities.Booking;
import com.daltavel.citytaxisoftware.Activities.HomeActivity;
import com.daltavel.citytaxisoftware.Activities.NotificationActivis;
import com.daltavel.citytaxisoftware.Activities.SplashScreen;
import com.daltavel.citytaxisoftware.Activities.UserDashboard;
import com.milerex.bgloc.daltavelDataAccess.BookingLocalDao;
import com.milerex.bgloc.daltavelDataAccess.UserLocalDAO;
import com.pixplicity.easyprefs.library.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

/** A tapped push notification: SplashScreen reads its extras and acts on the flag. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTapTest extends AppTest {
    Context ctx;

    @Before
    public void setUp() {
        ctx = StartRouteTest.permitted();
        StandInServer.signedIn();
    }

    /**
     * The PNR is "CT" + bookingId, so tap("Cancel", "1005") leads to the "Booking (CT1005) has
     * been cancelled." notice.
     */
    Intent tap(String flag, String bookingId) {
        return new Intent(ctx, SplashScreen.class).putExtra("title", "Dispatch").putExtra("body", "Report to the airport")
                .putExtra("flag", flag).putExtra("bookingid", bookingId).putExtra("pnr", "CT" + bookingId);
    }

    @Test
    public void eachTapOpensItsScreen() {
        // A Broadcast tap passes its id on as the ViewBookingId extra and also stores it as
        // BroadcastBookingId.
        Intent next = start(tap("Broadcast", "2004"));
        assertEquals(BroadCastActivity.class.getName(), screen(next));
        assertEquals("2004", next.getStringExtra("ViewBookingId"));
        assertEquals(2004, Prefs.getInt("BroadcastBookingId", 0));
        next = start(tap("Force Booking", "1001"));
        assertEquals(Booking.class.getName(), screen(next));
        assertEquals("1001", next.getStringExtra("ViewBookingId"));
        // A Message tap needs no booking id; the body travels as ViewMessage.
        next = start(tap("Message", ""));
        assertEquals(NotificationActivis.class.getName(), screen(next));
        assertEquals("Report to the airport", next.getStringExtra("ViewMessage"));
        // an offer without its booking id: the dashboard, not a splash that stays
        assertEquals(UserDashboard.class.getName(), screen(start(tap("Broadcast", ""))));
        next = start(tap("Cancel", "1005"));
        assertEquals(UserDashboard.class.getName(), screen(next));
        // The notice only appears once the dashboard is set up with the intent SplashScreen
        // forwarded.
        Robolectric.buildActivity(UserDashboard.class, next).setup();
        assertEquals("Booking (CT1005) has been cancelled.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void resetDriverClearsTheRunningTrip() {
        // Values the reset must overwrite: the three running-trip fields go to 0 and DriverStatus
        // goes to 11.
        Prefs.putInt("RunningBookingId", 1003);
        Prefs.putInt("RunningBookingStatus", 4);
        Prefs.putInt("RunningBookingClosePage", 3);
        Prefs.putInt("DriverStatus", 4);
        assertEquals(UserDashboard.class.getName(), screen(start(tap("ResetDriver", ""))));
        assertEquals(0, Prefs.getInt("RunningBookingId", -1));
        assertEquals(0, Prefs.getInt("RunningBookingStatus", -1));
        assertEquals(0, Prefs.getInt("RunningBookingClosePage", -1));
        assertEquals(11, Prefs.getInt("DriverStatus", 0));
    }

    @Test
    public void cancelOfTheRunningTripClearsItAndShowsTheNotice() throws Exception {
        StandInServer.fresh();
        // Caches the server's bookings locally so the cancel has a record for 1003 to remove.
        // Afterwards getBooking(1003) comes back with id 0.
        Drivers.cacheBookings(ctx);
        assertEquals(1003, new BookingLocalDao(ctx).getBooking(1003).getBookingId());
        Prefs.putInt("RunningBookingId", 1003);
        Prefs.putInt("RunningBookingStatus", 4);
        ctx.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)); // the device's battery state, read on a resume
        Intent next = start(tap("Cancel", "1003"));
        assertEquals(UserDashboard.class.getName(), screen(next));
        assertEquals(0, Prefs.getInt("RunningBookingId", -1));
        assertEquals(0, new BookingLocalDao(ctx).getBooking(1003).getBookingId());
        Robolectric.buildActivity(UserDashboard.class, next).setup();
        assertEquals("Booking (CT1003) has been cancelled.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** The device ends the process at killProcess; nothing after it runs. */
    @Implements(Process.class)
    public static class KilledProcess extends ShadowProcess {
        @Implementation
        protected static void killProcess(int pid) {
            // The pid in the message identifies which process the app tried to end.
            throw new IllegalStateException("process " + pid + " killed");
        }
    }

    @Test
    @Config(shadows = KilledProcess.class)
    public void logoutClearsTheDriverAndReturnsToSignIn() {
        // A token that logout must keep, while DriverId and DomainName are cleared.
        Prefs.putString("FcmId", "fcm-token-7");
        Prefs.putInt("RunningBookingId", 1003);
        // Saving a user creates the ccrdb database, and logout must delete it.
        new UserLocalDAO(ctx).saveUser("CABS01", "101", "Ravi Kumar", "", "", "9800000001", "", "", "", "", "", "Sedan", "MH12AB1234");
        assertTrue(ctx.getDatabasePath("ccrdb").exists());
        assertEquals(HomeActivity.class.getName(), screen(start(tap("Logout", ""))));
        assertEquals(0, Prefs.getInt("DriverId", 0));
        assertEquals("", Prefs.getString("DomainName", ""));
        assertEquals("fcm-token-7", Prefs.getString("FcmId", ""));
        assertFalse(ctx.getDatabasePath("ccrdb").exists());
    }
}
