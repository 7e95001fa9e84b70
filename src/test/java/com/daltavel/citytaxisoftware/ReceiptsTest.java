/*
 * Runs UploadDocActivity end to end against the DispatchServer: a PNR search, Drive folder
 * creation, a receipt upload through a content chooser, showing a receipt already on Drive, saving
 * a signature, and cleanup after a search. setUp resets the server to its seed state and stores
 * driver 101 both in Prefs and as a local user row. search enters CT1006 and waits until the
 * receipt rows are built. booking reads seed booking 1006 from the server's map. Tests read and
 * write server state only inside synchronized (server), so they don't race the replies being
 * built.
 */
package com.daltavel.citytaxisoftware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.daltavel.citytaxisoftware.Activities.UploadDocActivity;
import com.milerex.bgloc.daltavelDataAccess.UserLocalDAO;
import com.pixplicity.easyprefs.library.Prefs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.DispatchServer;

/** Receipts and signature of a closed booking (UploadDocActivity), against the Drive stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ReceiptsTest extends AppTest {
    Context ctx;
    DispatchServer server;

    @Before
    public void setUp() throws Exception {
        // fresh() resets the server to its seed state; the tests rely on seed bookings 1002 and
        // 1006 and driver 101 being there.
        server = StandInServer.fresh();
        ctx = StandInServer.signedIn();
        // The mobile number is stored in both Prefs and the local user row; the driver folder
        // checked later, DDL_101_9800000001, joins driver id 101 with this number.
        Prefs.putString("DriverMobileNo", "9800000001");
        new UserLocalDAO(ctx).saveUser("CABS01", "101", "Ravi Kumar", "", "", "9800000001", "", "", "", "", "", "Sedan", "MH12AB1234");
    }

    /**
     * An 8 by 8 bitmap filled with one colour and compressed as JPEG at quality 90 gives small but
     * real image bytes, used both as a picked file and as Drive content.
     */
    static byte[] photo() {
        Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF3366CC);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    void search(UploadDocActivity a) throws Exception {
        ((EditText) a.findViewById(R.id.etPnr)).setText("CT1006");
        a.findViewById(R.id.btnSearch).performClick();
        // rltToll only exists once the search reply has been rendered, so await runs the main
        // looper until then.
        StandInServer.await(() -> a.findViewById(R.id.rltToll) != null);
    }

    JSONObject booking() {
        synchronized (server) {
            return server.bookings.get(1006);
        }
    }

    @Test
    public void foundByPnrThenAReceiptPhotoGoesToDriveAndIsReported() throws Exception {
        try (ActivityController<UploadDocActivity> c = Robolectric.buildActivity(UploadDocActivity.class).setup()) {
            UploadDocActivity a = c.get();
            search(a);
            assertEquals("Rahul Verma", text(a, R.id.tvGuestName));
            assertEquals("38", text(a, R.id.tvTotalKm));
            assertEquals("CT1006", text(a, R.id.tvBookingId));
            // After a search the booking is expected to get a Drive folder, created inside the
            // driver's folder.
            StandInServer.await(() -> booking().has("GoogleBookingFolderId"));
            String folder = booking().getString("GoogleBookingFolderId");
            synchronized (server) {
                String driverFolder = server.drivers.get("101").getString("GoogleDriverFolderId");
                assertEquals("DDL_101_9800000001", server.google.files.get(driverFolder).getString("name"));
                assertEquals(driverFolder, server.google.files.get(folder).getJSONArray("parents").getString(0));
            }

            a.findViewById(R.id.rltToll).performClick();
            // Idling the main looper runs the work posted by the click, which sets the header
            // checked next.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Upload Receipt: Toll", a.tvHeader.getText().toString());
            a.findViewById(R.id.btnUpload).performClick();
            // btnUpload is expected to start a chooser for a result, wrapping an
            // ACTION_GET_CONTENT intent in EXTRA_INTENT.
            Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
            Uri picked = Uri.parse("content://media/external/images/7");
            // Registering the bytes under the Uri lets the activity read the picked photo through
            // the content resolver.
            shadowOf(ctx.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(photo()));
            // Sending RESULT_OK with the Uri has the same effect as the user picking that image in
            // the chooser.
            shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));

            StandInServer.await(() -> booking().has("GoogleTollId"));
            synchronized (server) {
                JSONObject file = server.google.files.get(booking().getString("GoogleTollId"));
                // The uploaded name joins the PNR CT1006 with the receipt kind toll, and the file
                // goes into the booking's folder.
                assertEquals("1_CT1006_toll.jpg", file.getString("name"));
                assertEquals(folder, file.getJSONArray("parents").getString(0));
            }
        }
    }

    @Test
    public void theParkingReceiptOnDriveIsShownAndTheSignatureSaved() throws Exception {
        synchronized (server) {
            // The Drive content is seeded by hand: folder fbook under root-folder, holding fpark
            // with the photo bytes. The driver and the booking point to these ids, so the parking
            // row finds a receipt that already exists instead of asking for an upload.
            JSONObject folder = new JSONObject().put("id", "fbook").put("name", "1_CT1006")
                    .put("mimeType", "application/vnd.google-apps.folder").put("parents", new JSONArray().put("root-folder"));
            server.google.files.put("fbook", folder);
            server.google.files.put("fpark", new JSONObject().put("id", "fpark").put("name", "1_CT1006_parking.jpg")
                    .put("mimeType", "image/jpeg").put("parents", new JSONArray().put("fbook")));
            server.google.contents.put("fpark", photo());
            server.drivers.get("101").put("GoogleDriverFolderId", "root-folder");
            server.bookings.get(1006).put("GoogleBookingFolderId", "fbook").put("GoogleParkId", "fpark");
        }
        try (ActivityController<UploadDocActivity> c = Robolectric.buildActivity(UploadDocActivity.class).setup()) {
            UploadDocActivity a = c.get();
            search(a);
            a.findViewById(R.id.rltParking).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Upload Receipt: Parking", a.tvHeader.getText().toString());
            // A non-null drawable shows that the stored parking bytes were downloaded and put into
            // imgDoc.
            StandInServer.await(() -> ((ImageView) a.findViewById(R.id.imgDoc)).getDrawable() != null);

            // The test relies on back leaving the receipt view, so that the signature row can be
            // clicked next.
            a.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            a.findViewById(R.id.rltSignature).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The touches go to the pad's first child, the view that records the stroke, not to
            // the container.
            android.view.View pad = ((ViewGroup) a.findViewById(R.id.signaturePad)).getChildAt(0);
            long t = SystemClock.uptimeMillis();
            // Down, move and up share the down time t, with event times t, t+50 and t+90, which
            // makes one stroke.
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 40, 30, 0));
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, 60, 10, 0));
            a.findViewById(R.id.btnSave).performClick();

            StandInServer.await(() -> booking().has("GoogleSignatureId"));
            synchronized (server) {
                JSONObject file = server.google.files.get(booking().getString("GoogleSignatureId"));
                assertEquals("1_CT1006_signature.jpg", file.getString("name"));
                // A non-empty upload shows the drawn signature was saved as image bytes.
                assertTrue(server.google.contents.get(file.getString("id")).length > 0);
            }
            // The PNR is also expected in the myPrefsRecentSignature SharedPreferences.
            assertEquals("CT1006", ctx.getSharedPreferences("myPrefsRecentSignature", Context.MODE_PRIVATE).getString("PNR", null));
        }
    }


    @Test
    public void aSearchLeavesNoRequestQueueRunning() throws Exception {
        synchronized (server) {
            // Booking 1002 is given a folder id beforehand, so the search finds one already set.
            server.bookings.get(1002).put("GoogleBookingFolderId", "fbook");
        }
        try (ActivityController<UploadDocActivity> c = Robolectric.buildActivity(UploadDocActivity.class).setup()) {
            // The Volley thread count is taken after setup. The wait passes only once the count is
            // back at or below it and bookingId holds "1002", so a search that leaves a queue
            // running times out.
            long before = TestSupport.volleyThreads();
            ((EditText) c.get().findViewById(R.id.etPnr)).setText("CT1002");
            c.get().findViewById(R.id.btnSearch).performClick();
            StandInServer.await(() -> TestSupport.volleyThreads() <= before && "1002".equals(c.get().bookingId));
        }
    }

    @Test
    public void aSearchThatFailsAfterTheScreenIsLeftIsDropped() throws Exception {
        ActivityController<UploadDocActivity> c = Robolectric.buildActivity(UploadDocActivity.class).setup();
        ((EditText) c.get().findViewById(R.id.etPnr)).setText("CT1006");
        // Stopping the server before the click makes the search fail; StandInServer.stop() clears
        // its static, so a later fresh() starts a new server.
        StandInServer.stop();
        c.get().findViewById(R.id.btnSearch).performClick();
        // The activity is destroyed before the failure arrives.
        c.pause().stop().destroy();
        // About a second of sleeping and idling lets a late failure callback run on the main
        // looper after destroy; the test passes if nothing throws.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
