package com.obvalin.receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obvalin.LauncherActivity;
import com.obvalin.model.AppNotification;

/**
 * Resolves an action on a push notification. The intent carries the AppNotification under this
 * class's name and an action: "decline" only dismisses the notification; "open", "accept",
 * "acknowledge" and "ok" dismiss it and open the app (LauncherActivity) with the same
 * AppNotification, so the app can show it.
 */
public class NotificationReceiver extends BroadcastReceiver {

    /** The id under which MyFirebaseMessagingService posts its notification. */
    private static final int NOTIFICATION_ID = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
        }
        if (intent == null || "decline".equals(intent.getAction())) {
            return;
        }
        AppNotification notification = intent.getParcelableExtra(NotificationReceiver.class.getName());
        Intent launch = new Intent(context, LauncherActivity.class);
        launch.setAction(Intent.ACTION_MAIN);
        launch.addCategory(Intent.CATEGORY_LAUNCHER);
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (notification != null) {
            launch.putExtra(AppNotification.class.getName(), notification);
        }
        context.startActivity(launch);
    }
}
