/*
 * Missing data keys are read as empty strings, and the notification payload's title and body are
 * used only where the data left them empty. The flag then picks at most one in-app broadcast,
 * limited to this package. Every message is also posted locally as "pushNotification" with its
 * body. A notification is shown only when the lowercased flag is in FLAGS. onNewToken stores the
 * token in Prefs and announces it locally.
 */
package com.daltavel.citytaxisoftware.Services;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pixplicity.easyprefs.library.Prefs;
import com.daltavel.citytaxisoftware.Activities.SplashScreen;
import com.daltavel.citytaxisoftware.Utils.NotificationUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Receives the dispatch server's data messages (keys title, body, flag, bookingid, pnr and, for
 * a drop address update, pickupaddress and dropaddress). Each message with a flag SplashScreen
 * dispatches becomes a notification whose tap opens SplashScreen with those extras; an offer, a
 * drop address update and the cancel of the running booking are also broadcast at once to the
 * screens waiting for them.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Entries are lowercase because the check below lowercases the flag: "Force Booking" matches,
     * and an empty flag matches nothing, so it shows no notification.
     */
    private static final List<String> FLAGS = Arrays.asList("broadcast", "force booking", "cancel", "dropaddress",
            "location", "message", "logout", "wakeupdevice", "resetdriver");

    @Override
    public void onNewToken(String token) {
        // The token goes under "FcmId" and then, with extra "token", to local receivers of
        // "registrationComplete" in this process.
        Prefs.putString("FcmId", token);
        Intent registrationComplete = new Intent("registrationComplete");
        registrationComplete.putExtra("token", token);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        // With value() no field is null, so the equals and equalsIgnoreCase calls below cannot
        // throw.
        String title = value(data, "title"), body = value(data, "body"), flag = value(data, "flag");
        String bookingId = value(data, "bookingid"), pnr = value(data, "pnr");
        // Data values win; the notification payload only fills a title or body that is still
        // empty.
        if (remoteMessage.getNotification() != null) {
            if (title.equals("") && remoteMessage.getNotification().getTitle() != null) {
                title = remoteMessage.getNotification().getTitle();
            }
            if (body.equals("") && remoteMessage.getNotification().getBody() != null) {
                body = remoteMessage.getNotification().getBody();
            }
        }
        Log.d("FcmNotification", "Flag : " + flag + " BookingId : " + bookingId);

        // The three branches exclude each other, and each compares the flag ignoring case.
        if (flag.equalsIgnoreCase("Broadcast")) {
            Intent offer = appBroadcast("SEND_BROADCAST_WEBCREATEBOOKING_ACTION_FCM");
            offer.putExtra("bookingId", bookingId);
            // With no stored driver this sends "0".
            offer.putExtra("DriverId", String.valueOf(Prefs.getInt("DriverId", 0)));
            sendBroadcast(offer);
        } else if (flag.equalsIgnoreCase("DropAddress")) {
            Intent update = appBroadcast("SEND_BROADCAST_DROPADDRESSUPDATE_ACTION_FCM");
            update.putExtra("bookingId", bookingId);
            update.putExtra("pnr", pnr);
            update.putExtra("pickupaddress", value(data, "pickupaddress"));
            update.putExtra("dropaddress", value(data, "dropaddress"));
            sendBroadcast(update);
        } else if (flag.equalsIgnoreCase("Cancel") && bookingId.equalsIgnoreCase(String.valueOf(Prefs.getInt("RunningBookingId", 0)))) {
            Intent cancel = appBroadcast("SEND_BROADCAST_CANCELBOOKING_ACTION_FCM");
            // These extra keys are the ones BackgroundGeolocationFacade's cancelReceiver reads, so
            // renaming one breaks the cancel there.
            cancel.putExtra("NotifyCancelBookingId", bookingId);
            cancel.putExtra("NotifyCanclePnr", pnr);
            cancel.putExtra("NotifyCanclePickupAddress", "");
            sendBroadcast(cancel);
        }

        // This is sent for every message, with or without a flag.
        Intent pushNotification = new Intent("pushNotification");
        pushNotification.putExtra("message", body);
        LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification);

        if (FLAGS.contains(flag.toLowerCase())) {
            Intent tap = new Intent(getApplicationContext(), SplashScreen.class);
            tap.putExtra("title", title);
            tap.putExtra("body", body);
            tap.putExtra("flag", flag);
            tap.putExtra("bookingid", bookingId);
            tap.putExtra("pnr", pnr);
            // NEW_TASK is required to start an activity from a service context, and CLEAR_TASK
            // makes SplashScreen the only screen of the fresh task.
            tap.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            new NotificationUtils(getApplicationContext()).showNotificationMessage(title, body, tap);
        }
    }

    private Intent appBroadcast(String action) {
        Intent intent = new Intent(action);
        // With the package set, only components of this app receive the broadcast.
        intent.setPackage(getPackageName());
        return intent;
    }

    /**
     * Returns "" when the key is absent or mapped to null.
     */
    private static String value(Map<String, String> data, String key) {
        String v = data.get(key);
        return v == null ? "" : v;
    }
}
