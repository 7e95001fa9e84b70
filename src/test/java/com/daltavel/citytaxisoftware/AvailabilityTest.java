/*
 * Drives the Availability activity against a DispatchServer made fresh for each test, with a
 * signed-in context and a DriverStatus pref seeded to 11. Each test saves a local profile row for
 * one driver id and opens the activity. It then checks which radio button ends up checked and what
 * the confirm dialog's accept and no buttons do. It also checks what reaches Prefs, the
 * GlobalStatus shared preferences and the server's record for that driver.
 */
package com.daltavel.citytaxisoftware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.daltavel.citytaxisoftware.Activities.Availability;
import com.milerex.bgloc.daltavelDataAccess.UserLocalDAO;
import com.pixplicity.easyprefs.library.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.DispatchServer;

/** The driver's availability, read from and set on the dispatch stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AvailabilityTest extends AppTest {
    Context ctx;
    DispatchServer server;

    /**
     * DriverStatus starts at 11 so the first test can show that reading the server's status leaves
     * this pref untouched.
     */
    @Before
    public void setUp() throws Exception {
        server = StandInServer.fresh();
        ctx = StandInServer.signedIn();
        Prefs.putInt("DriverStatus", 11);
    }

    /**
     * The driver id decides which server record the screen reads: 101 is a key in the server's
     * drivers map, and 999 is used where the read is expected to fail.
     */
    void user(String driverId) {
        new UserLocalDAO(ctx).saveUser("CABS01", driverId, "Ravi Kumar", "", "", "9800000001", "", "", "", "", "", "Sedan", "MH12AB1234");
    }

    static RadioButton radio(Availability a, int id) {
        return (RadioButton) a.findViewById(id);
    }

    @Test
    public void chosenStatusIsConfirmedSentAndTrackedAndNoRestoresThePrevious() throws Exception {
        user("101");
        // Every test touches the server's maps only while holding the server's lock.
        synchronized (server) {
            // A server status of 16 should check the avil12 button once the activity has read it.
            server.drivers.get("101").put("AvailableStatus", "16");
        }
        try (ActivityController<Availability> c = Robolectric.buildActivity(Availability.class).setup()) {
            Availability a = c.get();
            // What the server holds is shown; only a status the driver sets reaches tracking.
            StandInServer.await(() -> radio(a, R.id.avil12).isChecked());
            assertEquals(11, Prefs.getInt("DriverStatus", 0));

            // Choosing avilnot raises a confirm dialog. Accepting it writes -1 to three places:
            // the DriverStatus pref, Status in GlobalStatus, and the server's AvailableStatus.
            radio(a, R.id.avilnot).performClick();
            Dialog confirm = ShadowDialog.getLatestDialog();
            confirm.findViewById(R.id.accept).performClick();
            StandInServer.await(() -> Prefs.getInt("DriverStatus", 0) == -1);
            assertTrue(radio(a, R.id.avilnot).isChecked());
            assertEquals(-1, ctx.getSharedPreferences("GlobalStatus", 0).getInt("Status", 0));
            synchronized (server) {
                assertEquals("-1", server.drivers.get("101").getString("AvailableStatus"));
            }

            // Declining with no must restore the previous choice and send nothing, so the server
            // still holds -1.
            radio(a, R.id.avil2).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.no).performClick();
            assertTrue(radio(a, R.id.avilnot).isChecked());
            assertFalse(radio(a, R.id.avil2).isChecked());
            synchronized (server) {
                assertEquals("-1", server.drivers.get("101").getString("AvailableStatus"));
            }
        }
    }

    @Test
    public void aFailedReadSaysSoAndNoThenLeavesNoStatusChosen() throws Exception {
        // With driver 999 the read ends in the error toast and no status is shown. Declining a
        // choice then leaves no button checked, which getCheckedRadioButtonId reports as -1.
        user("999");
        try (ActivityController<Availability> c = Robolectric.buildActivity(Availability.class).setup()) {
            Availability a = c.get();
            StandInServer.await(() -> "Error Fetching server".equals(ShadowToast.getTextOfLatestToast()));
            radio(a, R.id.avil1).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.no).performClick();
            assertEquals(-1, ((RadioGroup) a.findViewById(R.id.myRadioGroup)).getCheckedRadioButtonId());
        }
    }
}
