package com.obvalin.receiver;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.obvalin.LauncherActivity;
import com.obvalin.model.AppNotification;

/**
 * A screenless activity that resolves a tapped push notification. The notification's intent
 * carries the AppNotification under this class's name and an action: "decline" only dismisses
 * the notification; "open", "accept", "acknowledge" and "ok" dismiss it and open the app
 * (LauncherActivity) with the same AppNotification, so the app can show it.
 */
public class NotificationReceiver extends Activity {

    /** The id under which MyFirebaseMessagingService posts its notification. */
    public static final int NOTIFICATION_ID = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resolve(getIntent());
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        resolve(intent);
        finish();
    }

    private void resolve(Intent intent) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
        }
        if (intent == null || "decline".equals(intent.getAction())) {
            return;
        }
        AppNotification notification = intent.getParcelableExtra(NotificationReceiver.class.getName());
        Intent launch = new Intent(this, LauncherActivity.class);
        launch.setAction(Intent.ACTION_MAIN);
        launch.addCategory(Intent.CATEGORY_LAUNCHER);
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (notification != null) {
            launch.putExtra(AppNotification.class.getName(), notification);
        }
        startActivity(launch);
    }
}
