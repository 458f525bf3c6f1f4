package com.obvalin.metering;

import android.app.NotificationManager;
import android.content.Context;

/**
 * Owns the metering alert notification (id NOTIFICATION_ID); a good GPS fix takes it away.
 */
public final class MeteringAlarmReceiver {

    public static final int NOTIFICATION_ID = 1451;

    private MeteringAlarmReceiver() {
    }

    public static void cancelNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
        }
    }
}
