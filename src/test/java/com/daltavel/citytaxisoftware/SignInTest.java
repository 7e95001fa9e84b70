/*
 * Runs the sign-in screens against the DispatchServer. HomeActivity sends the vendor code, stores
 * OrgId and DomainName, registers the FCM token and opens CodeVerification with the code.
 * CodeVerification checks the driver's code as it is typed, then saves the driver to Prefs and
 * UserLocalDAO before opening Profile. Profile shows the stored user, the Google account's name
 * and the photo fetched from the server. setUp resets the server but signs no driver in, so OrgId
 * and DriverId start at 0. registered checks the server's device map under its lock.
 */
package com.daltavel.citytaxisoftware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.daltavel.citytaxisoftware.Activities.CodeVerification;
import com.daltavel.citytaxisoftware.Activities.HomeActivity;
import com.daltavel.citytaxisoftware.Activities.Profile;
import com.daltavel.citytaxisoftware.Services.MyFirebaseMessagingService;
import com.milerex.bgloc.daltavelDataAccess.UserLocalDAO;
import com.pixplicity.easyprefs.library.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import standin.DispatchServer;

/** Sign-in: the vendor code (HomeActivity), the driver's code (CodeVerification), the profile. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends AppTest {
    Context ctx;
    DispatchServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.fresh();
        // TestSupport.prefs() is used instead of signedIn, so no OrgId or DriverId is set in
        // advance.
        ctx = TestSupport.prefs();
    }

    @Test
    public void vendorCodeOpensVerificationAndRegistersTheDevice() throws Exception {
        // The token stored before the screen opens is the one expected in the server's device map.
        Prefs.putString("FcmId", "fcm-token-7");
        try (ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup()) {
            ((EditText) c.get().findViewById(R.id.vendorcode)).setText("CABS01");
            c.get().findViewById(R.id.btn_submit).performClick();
            // peek leaves the started intent in place, so getNextStartedActivity can still take it
            // on the next line.
            StandInServer.await(() -> shadowOf(c.get()).peekNextStartedActivity() != null);
            Intent next = shadowOf(c.get()).getNextStartedActivity();
            assertEquals(CodeVerification.class.getName(), next.getComponent().getClassName());
            assertEquals("CABS01", next.getStringExtra("vendorCode"));
            assertEquals(1, Prefs.getInt("OrgId", 0));
            assertEquals("cabs.example", Prefs.getString("DomainName", ""));
            // Registration is awaited separately, since it may finish after the next screen has
            // started.
            StandInServer.await(() -> registered("fcm-token-7"));
        }
    }

    @Test
    public void aTokenIssuedAfterTheScreenOpenedIsRegistered() throws Exception {
        try (ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup()) {
            // The token arrives after HomeActivity was created, and the test expects that newer
            // token to be registered, not one read only at creation.
            Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("fcm-token-9");
            ((EditText) c.get().findViewById(R.id.vendorcode)).setText("CABS01");
            c.get().findViewById(R.id.btn_submit).performClick();
            StandInServer.await(() -> registered("fcm-token-9"));
        }
    }

    @Test
    public void emptyOrUnknownVendorCodeIsRefused() throws Exception {
        try (ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup()) {
            c.get().findViewById(R.id.btn_submit).performClick();
            // The empty code is refused with a toast right away, before any request.
            assertEquals("Please Enter Code", ShadowToast.getTextOfLatestToast());
            ((EditText) c.get().findViewById(R.id.vendorcode)).setText("NOPE99");
            c.get().findViewById(R.id.btn_submit).performClick();
            StandInServer.await(() -> "Invalid vendor code".equals(ShadowToast.getTextOfLatestToast()));
            assertNull(shadowOf(c.get()).getNextStartedActivity());
            // After the refusal nothing is started and OrgId keeps the default of 0.
            assertEquals(0, Prefs.getInt("OrgId", 0));
        }
    }

    @Test
    public void driverCodeSavesTheDriverAndOpensProfile() throws Exception {
        Prefs.putString("DomainName", "cabs.example");
        Intent start = new Intent(ctx, CodeVerification.class).putExtra("vendorCode", "CABS01");
        try (ActivityController<CodeVerification> c = Robolectric.buildActivity(CodeVerification.class, start).setup()) {
            EditText code = c.get().findViewById(R.id.edt_verifyCode);
            // No button is pressed: changing the text alone starts the check, and 1111 is refused
            // with DriverId left at 0.
            code.setText("1111");
            StandInServer.await(() -> "Invalid verification code".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(0, Prefs.getInt("DriverId", 0));
            // 4321 is accepted and Profile opens.
            code.setText("4321");
            StandInServer.await(() -> shadowOf(c.get()).peekNextStartedActivity() != null);
            assertEquals(Profile.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
        }
        // After the screen closes, Prefs hold the driver's id, name, mobile and status 11, and the
        // local user row holds driver 101.
        assertEquals(101, Prefs.getInt("DriverId", 0));
        assertEquals("Ravi Kumar", Prefs.getString("DriverName", ""));
        assertEquals("9800000001", Prefs.getString("DriverMobileNo", ""));
        assertEquals(11, Prefs.getInt("DriverStatus", 0));
        assertEquals("101", new UserLocalDAO(ctx).getUserInfo().getDriverID());
    }

    @Test
    public void profileShowsTheSignedInDriver() throws Exception {
        // the photo is served by the stand-in at the driver's DriverImages address
        new UserLocalDAO(ctx).saveUser("CABS01", "101", "Ravi Kumar", "12 Lake Road", "9800000002", "9800000001", "", "", "", "",
                "https://cabs.example/AppsServices/images/101.png", "Sedan", "MH12AB1234");
        // The added com.google account is where the email field's value comes from.
        shadowOf(AccountManager.get(ctx)).addAccount(new Account("ravi@cabs.example", "com.google"));
        try (ActivityController<Profile> c = Robolectric.buildActivity(Profile.class).setup()) {
            assertEquals("Ravi Kumar", text(c, R.id.txtname));
            assertEquals("9800000001", text(c, R.id.txtmobile));
            assertEquals("ravi@cabs.example", text(c, R.id.txtemail));
            assertEquals("Sedan", text(c, R.id.txtVehiclaname));
            assertEquals("MH12AB1234", text(c, R.id.txtVehiclaNo));
            ImageView photo = c.get().findViewById(R.id.imguser);
            // The wait ends only when the ImageView holds a bitmap 64 pixels wide, the one fetched
            // from the photo address saved above.
            StandInServer.await(() -> photo.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 64);
        }
    }

    @Test
    public void aStoragePermissionDeniedForGoodIsNotAskedAgain() {
        try (ActivityController<Profile> c = Robolectric.buildActivity(Profile.class).setup()) {
            ShadowActivity.PermissionsRequest asked = shadowOf(c.get()).getLastRequestedPermission();
            // Request code 1 is answered with a denial; assertSame then shows no new permission
            // request was made.
            c.get().onRequestPermissionsResult(1, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
            assertSame(asked, shadowOf(c.get()).getLastRequestedPermission());
        }
    }

    private boolean registered(String token) {
        synchronized (server) {
            return server.devices.containsKey(token);
        }
    }

    /**
     * Shared by the profile assertions: it reads a TextView of the controller's activity as a
     * String.
     */
    private static String text(ActivityController<?> c, int id) {
        return ((TextView) c.get().findViewById(id)).getText().toString();
    }
}
