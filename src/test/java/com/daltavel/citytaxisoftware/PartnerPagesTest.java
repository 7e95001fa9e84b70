/*
 * Checks the two WebView screens that show partner pages, WebAccount and WebCreateBooking. Setup
 * saves a local user for driver 101, whose name and id appear as query parameters in the expected
 * page URLs. The tests work through ShadowWebView: the WebViewClient's link handling, the refresh
 * menu item, back navigation through page history, the JavaScript bridge named Android, and the
 * receivers left registered after destroy.
 */
package com.daltavel.citytaxisoftware;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.daltavel.citytaxisoftware.Activities.Booking;
import com.daltavel.citytaxisoftware.Activities.UserDashboard;
import com.daltavel.citytaxisoftware.Activities.WebAccount;
import com.daltavel.citytaxisoftware.Activities.WebCreateBooking;
import com.milerex.bgloc.daltavelDataAccess.UserLocalDAO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWebView;

/** The partner site's pages in the WebView: Account and Create Booking. */
@RunWith(RobolectricTestRunner.class)
public class PartnerPagesTest extends AppTest {
    Context ctx;

    @Before
    public void setUp() {
        ctx = StandInServer.signedIn();
        new UserLocalDAO(ctx).saveUser("CABS01", "101", "Ravi Kumar", "", "", "9800000001", "", "", "", "", "", "Sedan", "MH12AB1234");
    }

    /**
     * Pops the next started activity and returns its class name. It fails with a
     * NullPointerException if nothing was started.
     */
    static String nextStarted(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void accountPageLinksLeaveForMailAndPhoneRefreshReloadsBackWalksHistory() {
        try (ActivityController<WebAccount> c = Robolectric.buildActivity(WebAccount.class).setup()) {
            WebAccount a = c.get();
            WebView web = (WebView) a.findViewById(R.id.webview_account);
            ShadowWebView shadow = shadowOf(web);
            String page = "https://cabs.example/Partner/Default.aspx?OrgId=1&DriverName=Ravi%20Kumar&DriverCropId=101&OrgName=Cab";
            assertEquals(page, shadow.getLastLoadedUrl());

            WebViewClient client = shadow.getWebViewClient();
            // True means the WebView does not load the mailto link itself. Instead a chooser
            // starts, wrapping ACTION_SEND to the address with %40 decoded to @ and the text
            // lowercased.
            assertTrue(client.shouldOverrideUrlLoading(web, "mailto:Bookings%40Cabs.example"));
            Intent mail = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
            Intent send = mail.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertArrayEquals(new String[]{"bookings@cabs.example"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
            // A tel link starts ACTION_DIAL with the same URI. The ordinary page link that follows
            // is loaded in the WebView.
            client.shouldOverrideUrlLoading(web, "tel:+919800000009");
            Intent dial = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            assertEquals("tel:+919800000009", dial.getDataString());
            client.shouldOverrideUrlLoading(web, "https://cabs.example/Partner/Statement.aspx");
            assertEquals("https://cabs.example/Partner/Statement.aspx", shadow.getLastLoadedUrl());

            // Refresh reloads the starting account page, not the last page followed.
            a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
            assertEquals(page, shadow.getLastLoadedUrl());

            // While the WebView can go back, Back walks its history. With no history left, Back
            // starts UserDashboard and finishes the screen.
            shadow.setCanGoBack(true);
            a.onBackPressed();
            assertEquals(1, shadow.getGoBackInvocations());
            shadow.setCanGoBack(false);
            a.onBackPressed();
            assertEquals(UserDashboard.class.getName(), nextStarted(a));
            assertTrue(a.isFinishing());
        }
    }

    @Test
    public void createBookingPageStopsHearingOffersWhenItCloses() {
        // After setup and destroy, no receiver left registered may still listen for that screen's
        // action.
        Robolectric.buildActivity(WebCreateBooking.class).setup().destroy();
        for (ShadowApplication.Wrapper w : shadowOf((Application) ctx).getRegisteredReceivers()) {
            assertFalse(w.getIntentFilter().hasAction("SEND_BROADCAST_WEBCREATEBOOKING_ACTION_FCM"));
        }
    }

    @Test
    public void createBookingPageOpensBookingsWhenThePageAsks() throws Exception {
        try (ActivityController<WebCreateBooking> c = Robolectric.buildActivity(WebCreateBooking.class).setup()) {
            WebCreateBooking a = c.get();
            ShadowWebView shadow = shadowOf((WebView) a.findViewById(R.id.webview_account));
            assertEquals("https://cabs.example/Partner/createbooking.aspx?OrgId=1&DriverName=Ravi%20Kumar&DriverCropId=101&OrgName=",
                    shadow.getLastLoadedUrl());
            // Calls the bridge method by reflection, as page script would. "GoToBookingDetails"
            // must make the screen start Booking and finish.
            Object page = shadow.getJavascriptInterface("Android");
            page.getClass().getMethod("showRealTime", String.class).invoke(page, "GoToBookingDetails");
            assertEquals(Booking.class.getName(), nextStarted(a));
            assertTrue(a.isFinishing());
        }
    }
}
