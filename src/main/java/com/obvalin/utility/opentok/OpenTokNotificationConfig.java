/*
 * Parses a push whose JSON sits under the "message" data key and acts on it by its numeric flag.
 * An incoming call (18) no more than twenty seconds from its date opens the call screen with the
 * session details. A missed call (20) broadcasts its status and posts a notification that opens
 * the home screen. A decline (21) or disconnect (23) only broadcasts the status. The constructor
 * fills either the call fields or the status, never both, and handlePush runs the chosen action on
 * the main thread.
 */
package com.obvalin.utility.opentok;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;
import com.obvalin.HomeActivity;
import com.obvalin.R;
import com.obvalin.activities.OpenTokActivity;
import com.obvalin.appdata.Restring;
import com.obvalin.utility.DateUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class OpenTokNotificationConfig {
    private String date, flag, jobId;
    private String message;
    private String sessionId;
    private String token;
    private String apiKey;
    private String vendorId;
    private String status;
    private String name,image,callLogId,userId;
    /**
     * Window in milliseconds for an incoming call; the gap is taken as an absolute value, so a
     * push dated 25 s in the past or in the future gives 25000, which is over 20000 and counts as
     * expired.
     */
    private static final int PUSH_EXPIRED_TIME = 20_000;

    /**
     * Assigned only inside makeNotification and read by clearNotification, so clearing does
     * nothing on an instance that has not yet posted a notification.
     */
    private NotificationManager mNotificationManager;
    /**
     * Built once per instance on Android O and above, then registered again before each post;
     * registering an existing channel id again is allowed.
     */
    private NotificationChannel notificationChannel;


    /**
     * getString throws JSONException for any missing key, so a call push must carry all eight call
     * fields and any other push must carry status; a non-numeric flag throws NumberFormatException
     * from isIncomingCall.
     */
    public OpenTokNotificationConfig(RemoteMessage remoteMessage) throws JSONException {
        final JSONObject messageObject = new JSONObject(remoteMessage.getData().get("message"));
        flag = messageObject.getString("flag");
        message = messageObject.getString("message");
        date = messageObject.getString("date");
        jobId = messageObject.getString("job_id");

        if (isIncomingCall()) {
            sessionId = messageObject.getString("session_id");
            token = messageObject.getString("token");
            apiKey = messageObject.getString("api_key");
            vendorId = messageObject.getString("vendor_id");
            name = messageObject.getString("name");
            image = messageObject.getString("image");
            callLogId = messageObject.getString("call_log_id");
            userId = messageObject.getString("user_id");
        } else {
            status = messageObject.getString("status");
        }
    }

    /**
     * Accepts flags 18 through 23 inclusive, e.g. "20" gives true and "17" gives false; a
     * non-numeric key throws NumberFormatException.
     */
    public static boolean isOpenTokNotification(String key) {
        return Integer.parseInt(key) >= 18 && Integer.parseInt(key) <= 23;
    }

    private boolean isIncomingPushExpired() {
        // The ISO date from the push is converted to local time in the standard format by
        // DateUtils and parsed back into a Date, then compared with the current clock.
        Date pushDate = DateUtils.getInstance().getDate(DateUtils.getInstance().convertToLocal(date, DateUtils.ISO_DATE_FORMAT, DateUtils.STANDARD_DATE_FORMAT));
        long difference = Math.abs(pushDate.getTime() - Calendar.getInstance().getTimeInMillis());
        return difference > PUSH_EXPIRED_TIME;
    }

    /**
     * Returns false once any foreground process lists this app's package; at KitKat Watch and
     * below it checks the package of the top activity in the most recent task instead.
     */
    private boolean isAppIsInBackground(Context context) {
        boolean isInBackground = true;
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
            for(ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                if(processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for(String activeProcess : processInfo.pkgList) {
                        if(activeProcess.equals(context.getPackageName())) {
                            isInBackground = false;
                        }
                    }
                }
            }
        } else {
            //noinspection deprecation
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
            ComponentName componentInfo = taskInfo.get(0).topActivity;
            if(componentInfo.getPackageName().equals(context.getPackageName())) {
                isInBackground = false;
            }
        }
        return isInBackground;
    }


    /**
     * Posting to a main-looper Handler lets a caller on any thread start an activity and post a
     * notification from the main thread. The branches are exclusive: an ended call (22) and an
     * expired incoming call lead to no action.
     */
    public void handlePush(final Context context) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                isAppIsInBackground(context);
                // The flag test comes first, so the date is parsed only for incoming calls.
                if (isIncomingCall() && !isIncomingPushExpired()) {
                    showOpenTokActivity(context);
                } else if (isMissedCall()) {
                        // Non-incoming pushes always carry status, so getStatus has a value to
                        // parse here.
                        broadcastToOpenTokActivity(context, getStatus());
                        makeNotification(context, HomeActivity.class);
                } else if (isCallDecline() || isCallDisconnected()) {
                        broadcastToOpenTokActivity(context, getStatus());
                }
            }
        });
    }

    /**
     * The status travels as an int extra named "status" to receivers registered for the "opentok"
     * action on this app's LocalBroadcastManager, and it stays inside the process.
     */
    private void broadcastToOpenTokActivity(Context context, int status) {
        Intent intent = new Intent("opentok");
        intent.putExtra("status", status);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }


    /**
     * Throws NumberFormatException when status is null, as it is for incoming-call pushes.
     */
    private int getStatus() {
        return Integer.parseInt(status);
    }

    private boolean isIncomingCall() {
        return Integer.parseInt(flag) == 18;
    }

    private boolean isMissedCall() {
        return Integer.parseInt(flag) == 20;
    }

    private boolean isCallDecline() {
        return Integer.parseInt(flag) == 21;
    }

    private boolean isCallEnded() {
        return Integer.parseInt(flag) == 22;
    }

    private boolean isCallDisconnected() {
        return Integer.parseInt(flag) == 23;
    }

    /**
     * NEW_TASK is needed because the context may not be an activity; CLEAR_TOP finishes any
     * activities above an existing OpenTokActivity in that task.
     */
    private void showOpenTokActivity(Context context) {
        Intent mIntent = new Intent(context, OpenTokActivity.class);
        mIntent.putExtra("job_id", jobId);
        mIntent.putExtra("flag", flag);
        mIntent.putExtra("session_id", sessionId);
        mIntent.putExtra("token", token);
        mIntent.putExtra("api_key", apiKey);
        mIntent.putExtra("name", name);
        mIntent.putExtra("image", image);
        mIntent.putExtra("call_log_id",callLogId);
        mIntent.putExtra("user_id",userId);
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(mIntent);
    }

    /**
     * cancelAll removes every notification this app has posted, not only the missed-call one; any
     * exception is printed and swallowed.
     */
    private void clearNotification() {
        try {
            if (mNotificationManager != null) {
                mNotificationManager.cancelAll();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs five seconds, logging the time left at each one-second tick, and then clears all
     * notifications.
     */
    private void dismissNotificationDelay() {
        CountDownTimer countDownTimer = new CountDownTimer(5000, 1000) {
            public void onTick(long millisUntilFinished) {
                Log.e("TICK", "" + millisUntilFinished);
            }

            public void onFinish() {
                clearNotification();
            }
        };
        countDownTimer.start();
    }

    /**
     * Tapping the notification opens mClass with the call extras; any exception along the way is
     * printed and swallowed, and no notification is shown then.
     */
    private void makeNotification(Context context, Class mClass) {
        try {
            String notif_msg = this.message;

            Intent intent = new Intent(context, mClass);
            int mNotificationId;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle().bigText(notif_msg);

                intent.putExtra("job_id", jobId);
                intent.putExtra("flag", flag);
                intent.putExtra("session_id", sessionId);
                intent.putExtra("token", token);
                intent.putExtra("api_key", apiKey);
                intent.putExtra("name", name);
                intent.putExtra("image", image);
                intent.putExtra("call_log_id",callLogId);
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);

                // The fixed id 100 means a new notification replaces the one already shown.
                mNotificationId = 100;
                String CHANNEL_ID = "notification_channel";

                mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // From O on, a notification is not shown without a registered channel, so the
                // channel is created before notify.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (notificationChannel == null) {
                        notificationChannel = new NotificationChannel(CHANNEL_ID, "notification", NotificationManager.IMPORTANCE_DEFAULT);
                    }
                    if (mNotificationManager != null) {
                        mNotificationManager.createNotificationChannel(notificationChannel);
                    }
                }
                // With request code 0 and FLAG_UPDATE_CURRENT, each new post replaces the extras
                // of the existing pending intent.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                        .setSmallIcon(R.mipmap.ic_notif)
                        .setContentTitle(Restring.getString(context, R.string.app_name))
                        .setContentText(notif_msg + "")
                        .setAutoCancel(true)
                        .setStyle(bigTextStyle);

                notificationBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);

                // High priority with sound and vibration lets devices before O show a heads-up
                // alert; from O on the channel's default importance decides instead.
                notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
                // The pattern waits 1000 ms and then vibrates for 1000 ms.
                notificationBuilder.setVibrate(new long[]{1000, 1000});
                notificationBuilder.setContentIntent(pendingIntent);
                notificationBuilder.setChannelId(CHANNEL_ID);

                Notification notification = notificationBuilder.build();
                mNotificationManager.notify(mNotificationId, notification);

            } else {
                // Below Lollipop the same notification is built with no channel and no
                // auto-cancel. It has a pink accent colour and also carries vendor_id.
                NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
                bigText.bigText(notif_msg);

                intent.putExtra("job_id", jobId);
                intent.putExtra("flag", flag);
                intent.putExtra("session_id", sessionId);
                intent.putExtra("token", token);
                intent.putExtra("api_key", apiKey);
                intent.putExtra("vendor_id", vendorId);
                intent.putExtra("name", name);
                intent.putExtra("image", image);
                intent.putExtra("call_log_id",callLogId);
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                mNotificationId = 100;
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT);

                mNotificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                        .setSmallIcon(R.mipmap.ic_notif)
                        .setContentTitle(Restring.getString(context, R.string.app_name))
                        .setContentText(notif_msg + "")
                        .setColor(Color.rgb(255, 153, 255))
                        .setStyle(bigText);

                notificationBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);

                notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
                notificationBuilder.setVibrate(new long[]{1000, 1000});
                notificationBuilder.setContentIntent(pendingIntent);

                mNotificationManager.notify(mNotificationId, notificationBuilder.build());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



}
