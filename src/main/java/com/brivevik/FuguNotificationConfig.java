/*
 * Turns chat push payloads into tray notifications and opens the matching conversation when the
 * app is started from one. showNotification copies every payload entry into the launch intent's
 * extras, so handleFuguPushNotification later reads the same keys from the activity's Bundle. A
 * conversation can be opened only after FuguConfig.initReseller has stored the application context
 * and user; before that the push is logged and dropped. The push token is static and kept apart
 * from the icon, sound and priority settings. FuguConfig.initReseller reads the token when it
 * saves the user, so a token updated after sign-in is stored only at the next sign-in.
 */
package com.brivevik;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.brivevik.agent.Util.ConversationStatus;
import com.brivevik.agent.chat.TagData;
import com.brivevik.agent.chat.channel.ChannelInfo;
import com.brivevik.utils.Logger;

import java.util.ArrayList;
import java.util.Map;

/**
 * Chat push messages: recognises them, shows them in the tray, and opens the conversation when the
 * app is started from one. A chat push carries the conversation's "channel_id" at the top level,
 * with "title" and "message" texts; the app's own pushes carry everything inside "message".
 */
public class FuguNotificationConfig {

    private static final String TAG = FuguNotificationConfig.class.getSimpleName();
    /**
     * Id of the Android notification channel created on API 26 and later; every chat notification
     * is posted to it.
     */
    private static final String CHANNEL_ID = "chat_notification_channel";
    private static final String KEY_CHANNEL_ID = "channel_id";
    private static final String KEY_TITLE = "title";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_LABEL = "label";

    /**
     * Empty until a token arrives, so a sign-in before that stores an empty token with the user.
     */
    private static String fcmRegistrationToken = "";

    private int smallIcon;
    private int largeIcon;
    private boolean notificationSoundEnabled = true;
    private int priority = NotificationCompat.PRIORITY_DEFAULT;

    /**
     * Keeps the device's push token; it is stored with the user at the next sign-in.
     */
    public static void updateFcmRegistrationToken(String token) {
        // A null token is stored as "", so getFcmRegistrationToken never returns null.
        fcmRegistrationToken = token == null ? "" : token;
    }

    static String getFcmRegistrationToken() {
        return fcmRegistrationToken;
    }

    /**
     * Opens the conversation of a chat push the app was started from; any other bundle is ignored.
     */
    public static void handleFuguPushNotification(Activity activity, Bundle data) {
        // A bundle without a channel id is treated as not being a chat push; an empty id still
        // passes here, unlike in isFuguNotification.
        if (data == null || data.getString(KEY_CHANNEL_ID) == null) {
            return;
        }
        FuguConfig config = FuguConfig.getInstance();
        if (config.getApplicationContext() == null || config.getUserData() == null) {
            Logger.logError(TAG, "chat push before initReseller");
            return;
        }
        // getString with a default falls back to the push title when "label" is absent or null.
        String label = data.getString(KEY_LABEL, data.getString(KEY_TITLE));
        // toChannelId yields null for a missing or non-numeric id, so the conversation may carry
        // no channel. The status is always open, the signed-in user's own name fills the agent
        // name, and the user id, transaction and other user's key stay null.
        ChannelInfo conversation = new ChannelInfo(FuguConfig.toChannelId(data.getString(KEY_CHANNEL_ID)),
                ConversationStatus.OPEN_CHAT.getValue(), config.getUserData().getFullName(), null, label,
                null, config.getUserData().getUserUniqueKey(), null);
        // A conversation opened from a push carries no tags.
        config.openConversation(conversation, new ArrayList<TagData>());
    }

    public boolean isFuguNotification(Map<String, String> data) {
        // A chat push needs a non-empty "channel_id"; a payload of null, a missing key or "" all
        // give false.
        return data != null && data.get(KEY_CHANNEL_ID) != null && !data.get(KEY_CHANNEL_ID).isEmpty();
    }

    public void setSmallIcon(int smallIcon) {
        this.smallIcon = smallIcon;
    }

    public void setLargeIcon(int largeIcon) {
        this.largeIcon = largeIcon;
    }

    public void setNotificationSoundEnabled(boolean notificationSoundEnabled) {
        this.notificationSoundEnabled = notificationSoundEnabled;
    }

    /**
     * @param priority a NotificationCompat priority, from -2 (min) to 2 (max)
     */
    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * Posts the chat push in the tray, one notification per conversation. A tap starts the app
     * with the push data as extras, for {@link #handleFuguPushNotification}.
     */
    public void showNotification(Context context, Map<String, String> data) {
        if (!isFuguNotification(data)) {
            return;
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }
        // Notification channels exist only from API 26. A priority of HIGH or MAX (1 or 2) maps to
        // high importance; every other priority, including negative ones, maps to default
        // importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Chat",
                    priority > NotificationCompat.PRIORITY_DEFAULT ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT));
        }

        // Starts the app's launcher activity; if the package has none, the intent is limited to
        // this package.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            intent = new Intent();
            intent.setPackage(context.getPackageName());
        }
        // NEW_TASK is needed because the intent may be started from a non-activity context;
        // CLEAR_TOP brings the existing activity to the top instead of stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Every payload entry becomes a String extra, which is where handleFuguPushNotification
        // finds channel_id, title and label.
        for (Map.Entry<String, String> entry : data.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        // The id comes from the channel id's hash, so a second push for the same conversation
        // replaces the first. Using it as the PendingIntent request code keeps intents of
        // different conversations apart, and FLAG_UPDATE_CURRENT refreshes the extras of an
        // existing one.
        int notificationId = data.get(KEY_CHANNEL_ID).hashCode();
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String title = data.get(KEY_TITLE);
        // A missing or empty title falls back to the app's label.
        if (title == null || title.isEmpty()) {
            title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }
        // A missing message shows as empty text rather than null.
        String message = data.get(KEY_MESSAGE) == null ? "" : data.get(KEY_MESSAGE);

        // When no small icon was set (0), the app's launcher icon is used. BigTextStyle lets a
        // long message expand past one line.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(smallIcon != 0 ? smallIcon : context.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setPriority(priority)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);
        // The large icon is decoded from resources only when one was set.
        if (largeIcon != 0) {
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIcon));
        }
        // The default sound plays unless sound was turned off, in which case the sound is cleared
        // explicitly.
        if (notificationSoundEnabled) {
            builder.setDefaults(NotificationCompat.DEFAULT_SOUND);
        } else {
            builder.setSound(null);
        }
        notificationManager.notify(notificationId, builder.build());
    }
}
