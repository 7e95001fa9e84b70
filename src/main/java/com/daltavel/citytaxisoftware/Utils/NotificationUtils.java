package com.daltavel.citytaxisoftware.Utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.daltavel.citytaxisoftware.PrefsApplication;
import com.daltavel.citytaxisoftware.R;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's notifications, posted on PrefsApplication's channel "broadcastservice" (its sound is
 * the channel's). A tap opens the given intent; each notification has its own id, so a new push
 * does not replace one still shown.
 */
public class NotificationUtils {

    private static final AtomicInteger lastId = new AtomicInteger((int) (System.currentTimeMillis() / 1000 % 100000000));

    private final Context mContext;

    public NotificationUtils(Context context) {
        mContext = context;
    }

    /**
     * Shows title and message; a tap opens intent and removes the notification. Returns the
     * notification's id (always above 0).
     */
    public int showNotificationMessage(String title, String message, Intent intent) {
        int id = lastId.incrementAndGet();
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, PrefsApplication.VIEW_CHANNEL_ID)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, builder.build());
        return id;
    }

    /** Removes every notification the app shows. */
    public static void clearNotifications(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }
}
