/*
 * Drives MyFirebaseMessagingService by calling its handlers directly, then checks the
 * notifications it posts, the broadcasts it sends for each flag, the token it stores, and where
 * NotificationActivis goes on back and up. Each test gets a new service from setUp, and Prefs
 * already hold the signed-in driver. push builds every message from one fixed title and body plus
 * the given flag and booking id. shown reads what has been posted so far from the shadow
 * NotificationManager, so tests see the notifications that their own pushes posted.
 */
package com.daltavel.citytaxisoftware;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.daltavel.citytaxisoftware.Activities.LocationDashboard;
import com.daltavel.citytaxisoftware.Activities.NotificationActivis;
import com.daltavel.citytaxisoftware.Activities.UserDashboard;
import com.daltavel.citytaxisoftware.Services.MyFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pixplicity.easyprefs.library.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** Pushes the messaging service receives, and reading a pushed message (NotificationActivis). */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTest {
    Context ctx;
    MyFirebaseMessagingService service;

    @Before
    public void setUp() {
        ctx = StartRouteTest.permitted();
        // signedIn writes OrgId 1, DomainName and DriverId 101 into Prefs; its returned context is
        // not kept, so ctx remains the one from StartRouteTest.permitted().
        StandInServer.signedIn();
        // setupService creates the service and runs its onCreate, so onMessageReceived and
        // onNewToken can be called straight from the test thread.
        service = Robolectric.setupService(MyFirebaseMessagingService.class);
    }

    /**
     * Each message carries title "Dispatch", the fixed body, flag, bookingid and a pnr of "CT"
     * plus the id; for example "2004" gives "CT2004". more is read as key/value pairs and must
     * have an even length, since more[i + 1] is read for every even i.
     */
    void push(String flag, String bookingId, String... more) {
        RemoteMessage.Builder m = new RemoteMessage.Builder("dispatch@fcm.googleapis.com").addData("title", "Dispatch")
                .addData("body", "Report to the airport").addData("flag", flag).addData("bookingid", bookingId).addData("pnr", "CT" + bookingId);
        for (int i = 0; i < more.length; i += 2) m.addData(more[i], more[i + 1]);
        service.onMessageReceived(m.build());
    }

    List<Notification> shown() {
        return shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void pushedMessageIsReadFromItsNotification() {
        // An empty booking id is allowed here and gives pnr "CT"; only the Message flag and the
        // notification matter to this test.
        push("Message", "");
        Notification n = shown().get(0);
        assertEquals("Dispatch", shadowOf(n).getContentTitle().toString());
        // The PendingIntent's saved intent is passed through StartRouteTest.start, and the result
        // is used both for the screen check and to launch the activity. This ties the three text
        // views to what the notification really carries.
        Intent next = StartRouteTest.start(shadowOf(n.contentIntent).getSavedIntent());
        assertEquals(NotificationActivis.class.getName(), StartRouteTest.screen(next));
        try (ActivityController<NotificationActivis> c = Robolectric.buildActivity(NotificationActivis.class, next).setup()) {
            assertEquals("Dispatch", ((TextView) c.get().findViewById(R.id.txtTitle)).getText().toString());
            assertEquals("Report to the airport", ((TextView) c.get().findViewById(R.id.txtBody)).getText().toString());
            // The time shown is compared with the ViewDate extra of that same intent rather than
            // with a fixed value.
            assertEquals(next.getStringExtra("ViewDate"), ((TextView) c.get().findViewById(R.id.txtTime)).getText().toString());
        }
    }

    @Test
    public void backFromAMessageReturnsToTheTripOrTheDashboard() {
        // With no running booking in Prefs, back is expected to open UserDashboard.
        Intent read = new Intent(ctx, NotificationActivis.class).putExtra("ViewTitle", "Dispatch").putExtra("ViewMessage", "Hi");
        try (ActivityController<NotificationActivis> c = Robolectric.buildActivity(NotificationActivis.class, read).setup()) {
            c.get().onBackPressed();
            assertEquals(UserDashboard.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
        }
        // These Prefs are written between the two launches, so only the second activity sees
        // booking 1003 with status 3.
        Prefs.putInt("RunningBookingId", 1003);
        Prefs.putInt("RunningBookingStatus", 3);
        try (ActivityController<NotificationActivis> c = Robolectric.buildActivity(NotificationActivis.class, read).setup()) {
            c.get().onBackPressed();
            Intent next = shadowOf(c.get()).getNextStartedActivity();
            assertEquals(LocationDashboard.class.getName(), next.getComponent().getClassName());
            // The default of -1 makes the assertion fail if IsNew is absent, not only if it holds
            // a value other than 0.
            assertEquals(0, next.getIntExtra("IsNew", -1));
        }
    }

    @Test
    public void upFromAMessageResumesAFinishedTripAsBackDoes() {
        Prefs.putInt("RunningBookingId", 1003);
        Prefs.putInt("RunningBookingStatus", 4);
        Intent read = new Intent(ctx, NotificationActivis.class).putExtra("ViewTitle", "Dispatch").putExtra("ViewMessage", "Hi");
        try (ActivityController<NotificationActivis> c = Robolectric.buildActivity(NotificationActivis.class, read).setup()) {
            // Clicking android.R.id.home goes through the options-item path, and with status 4 it
            // is expected to reach the same LocationDashboard as back.
            shadowOf(c.get()).clickMenuItem(android.R.id.home);
            assertEquals(LocationDashboard.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void eachKindBecomesItsBroadcastAndATokenIsStored() {
        // RunningBookingId 1003 sets which Cancel push counts: the one for 1003 is broadcast, but
        // the one for 1005 is not. That is why four pushes give three broadcasts.
        Prefs.putInt("RunningBookingId", 1003);
        push("Broadcast", "2004");
        push("DropAddress", "1003", "dropaddress", "Central Mall");
        push("Cancel", "1003");
        push("Cancel", "1005");
        // The broadcasts come back in send order, which the actions array follows.
        List<Intent> sent = shadowOf((Application) ctx).getBroadcastIntents();
        String[] actions = {"SEND_BROADCAST_WEBCREATEBOOKING_ACTION_FCM", "SEND_BROADCAST_DROPADDRESSUPDATE_ACTION_FCM", "SEND_BROADCAST_CANCELBOOKING_ACTION_FCM"};
        assertEquals(actions.length, sent.size());
        for (int i = 0; i < actions.length; i++) {
            assertEquals(actions[i], sent.get(i).getAction());
            // Every broadcast is expected to be limited to this app's package.
            assertEquals(ctx.getPackageName(), sent.get(i).getPackage());
        }
        assertEquals("2004", sent.get(0).getStringExtra("bookingId"));
        // "101" is the DriverId 101 that signedIn put in Prefs, read back as a string.
        assertEquals("101", sent.get(0).getStringExtra("DriverId"));
        assertEquals("Central Mall", sent.get(1).getStringExtra("dropaddress"));
        assertEquals("1003", sent.get(2).getStringExtra("NotifyCancelBookingId"));
        // All four pushes post a notification, including the Cancel that sends no broadcast.
        assertEquals(4, shown().size());
        service.onNewToken("fcm-token-8");
        // onNewToken is expected to store the token under FcmId in Prefs.
        assertEquals("fcm-token-8", Prefs.getString("FcmId", ""));
    }
}
