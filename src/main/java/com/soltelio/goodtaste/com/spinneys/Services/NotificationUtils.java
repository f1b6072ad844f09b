package com.soltelio.goodtaste.com.spinneys.Services;

import android.app.NotificationManager;
import android.content.Context;

/** Notification helpers. */
public class NotificationUtils {
    /** Removes every notification of the app from the notification area. */
    public static void clearNotifications(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll removes only notifications this app posted.
        notificationManager.cancelAll();
    }
}
