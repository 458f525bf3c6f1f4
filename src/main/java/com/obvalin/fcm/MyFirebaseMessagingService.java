/*
 * Handles incoming FCM data messages. Each message's "message" JSON is routed by its numeric flag
 * to FuguNotificationConfig, a location-service restart, a registration update,
 * OpenTokNotificationConfig, or a user-facing alert, and is then optionally forwarded as a UDP
 * datagram. resolvePushNotification does the routing and uses the app status held by AppManager to
 * choose a system notification (sendNotification), an in-app alert (analyseNotification) or, when
 * the status is null, resolveNotificationAction. The static notificationManager and mChannel
 * outlive each message and are shared with clearNotification. Exceptions from routing and
 * forwarding are caught and printed.
 */
package com.obvalin.fcm;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivevik.FuguNotificationConfig;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.obvalin.HomeActivity;
import com.obvalin.LauncherActivity;
import com.obvalin.R;
import com.obvalin.activities.VerificationActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Keys;
import com.obvalin.dialog.TaskNotificationDialog;
import com.obvalin.model.AppNotification;
import com.obvalin.receiver.NotificationReceiver;
import com.obvalin.utility.Utils;
import com.obvalin.utility.opentok.OpenTokNotificationConfig;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.json.JSONObject;

/**
*
*
* This class is responsible for handling FCM push messages
*/

public class MyFirebaseMessagingService extends FirebaseMessagingService
{


	/**
	 * Last channel built; it is reused only while its id matches the current tone's channel id,
	 * otherwise a new one replaces it.
	 */
	private static NotificationChannel mChannel;
	private static Constants.AppStatus appStatus;
	private static final String TAG = MyFirebaseMessagingService.class.getName();
	/**
	 * Assigned in sendNotification; until then clearNotification falls back to the system service
	 * from its context.
	 */
	private static NotificationManager notificationManager;
	/**
	 * Prefix only; sendNotification appends the tone URI's hashCode to form the real channel id.
	 */
	private static String channelId = "notification_channel";
	private FuguNotificationConfig fuguNotificationConfig = new FuguNotificationConfig();

	/**
	 * Cancels every notification this app has posted, using the cached manager when available; any
	 * failure is printed rather than thrown.
	 */
	public static void clearNotification(Context context) {
		try {
			if (notificationManager != null) {
				notificationManager.cancelAll();
			} else {
				((NotificationManager) context.getSystemService(NOTIFICATION_SERVICE)).cancelAll();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}


	@Override
	public void onMessageReceived(RemoteMessage remoteMessage)
	{
        // Both calls share one try, so if routing throws (for example on a malformed payload) the
        // UDP forward is skipped for that message.
        try {
            resolvePushNotification(remoteMessage);
            // Runs after routing even for flags that return early, such as 9 or 10, because those
            // returns leave only resolvePushNotification.
            informServerViaUDP(remoteMessage.getData().get("message"));
        } catch (Exception e) {
            e.printStackTrace();
        }



        // Check if message contains a data payload.
		if (remoteMessage.getData().size() > 0 )
		{
			com.obvalin.utility.Log.d(TAG, "Message data payload: " + remoteMessage.getData());
		}

		com.obvalin.utility.Log.e(TAG, "Received a GCM: " + remoteMessage.getData().get("message"));

	}

    /**
     * Sends one JSON envelope per message: device type, fleet id, flag 1 and the original message
     * parsed under "data". Nothing is sent unless AppManager reports UDP as enabled; no reply is
     * read and failures are only printed.
     */
    private void informServerViaUDP(String message) {
        try {
            AppManager appManager = AppManager.getInstance();
            if(!appManager.isUdpEnable(MyFirebaseMessagingService.this)){
                return;
            }

            DatagramSocket dataSocket = null;
		    try {

                JSONObject msgJson = new JSONObject();
                msgJson.put("device_type", Dependencies.getDeviceType(this));
                msgJson.put("fleet_id", Dependencies.getFleetId(getApplicationContext()));
                msgJson.put("flag",1);
                // A message that is not valid JSON throws here, so nothing is sent; the catch
                // below absorbs it and finally still closes the socket.
                JSONObject dataJson = new JSONObject(message);

                msgJson.put("data", dataJson);

                String messageStr = msgJson.toString();
                // A new socket on an ephemeral local port is opened for each message and closed in
                // finally.
                dataSocket = new DatagramSocket();
                InetAddress address;
                address = InetAddress.getByName("udp.push-relay.example");
                // Sending data to a port of the specific host
                int port = 8015;
                // Length counts encoded bytes, not characters, matching the array below; "é" is
                // one char but two bytes in UTF-8.
                int msg_length = messageStr.getBytes().length;
                byte[] bytes = messageStr.getBytes();
                DatagramPacket dp = new DatagramPacket(bytes, msg_length, address, port);

                dataSocket.send(dp);

                com.obvalin.utility.Log.i("Message", "==" + messageStr);

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (dataSocket != null) {
                    dataSocket.close();
                }
            }
        }catch (Exception e){e.printStackTrace();}
    }

    private void resolvePushNotification(RemoteMessage remoteMessage) throws Exception {
		int flag;
		String message = remoteMessage.getData().get("message");
        com.obvalin.utility.Log.e(TAG, "Message: " + message);
		// Payloads recognised by FuguNotificationConfig are shown by it with the app icons and
		// sound and skip all flag handling below.
		if(fuguNotificationConfig.isFuguNotification(remoteMessage.getData())){
			fuguNotificationConfig.setSmallIcon(R.mipmap.ic_notif);
			fuguNotificationConfig.setLargeIcon(R.mipmap.ic_launcher);
			fuguNotificationConfig.setNotificationSoundEnabled(true);
			fuguNotificationConfig.setPriority(1);
			fuguNotificationConfig.showNotification(getApplicationContext(), remoteMessage.getData());
			return;
		}
		// Gson throws on malformed JSON; the caller catches it and nothing further runs for that
		// message.
		AppNotification notification = new Gson().fromJson(message, AppNotification.class);
		// Arrival time is stored as epoch milliseconds in decimal text.
		notification.setArrived_at(Long.toString(System.currentTimeMillis()));
		flag = notification.getFlag();

		com.obvalin.utility.Log.e(TAG, "flag: " + flag);
		// Flags 9, 10, 14, 18 and 20 to 23 end processing here; 15 breaks out and continues to the
		// display path, as do all unlisted flags.
		switch (flag)
		{
			case 9:
				return;

			case 10:
				AppManager.getInstance().restartLocationUpdateService(getApplicationContext());
				return;

			// The battery_usage mode is stored before the restart so the restarted service starts
			// in the new mode.
			case 14:
				AppManager appManager = AppManager.getInstance();
				appManager.setLocationMode(getApplicationContext(), notification.getBattery_usage());
				appManager.restartLocationUpdateService(getApplicationContext());
				return;

			case 15:
				// The registration status is updated only when VerificationActivity is current;
				// either way the message goes on to be displayed.
				if (AppManager.getInstance().getActivity() instanceof VerificationActivity)
				((VerificationActivity)AppManager.getInstance().getActivity()).updateRegistrationStatus(notification);
				break;
            case 18:
            case 20:
            case 21:
            case 22:
            case 23:
                OpenTokNotificationConfig openTokNotificationConfig = new OpenTokNotificationConfig(remoteMessage);
                openTokNotificationConfig.handlePush(getApplicationContext());
                return;
		}

		com.obvalin.utility.Log.e(TAG, "not return: " + flag);

		// Flags 2, 4, 6 and 26 are saved before display, so the badge refresh on HomeActivity
		// already counts this message.
		if (flag == 2
			|| flag == 6
			|| flag == 4
			|| flag == 26)
		{
			notification.saveToDatabase(getApplicationContext());
            if (AppManager.getInstance().getActivity() instanceof HomeActivity) {
                ((HomeActivity)AppManager.getInstance().getActivity()).manageNotificationBadge();
            }
        }

		// Null status goes to resolveNotificationAction, IN_BACKGROUND posts a system
		// notification, IN_FOREGROUND shows it in-app.
		appStatus = AppManager.getInstance().getAppStatus();
		if(appStatus == null)
		{
			resolveNotificationAction(notification);
		}
		else
		{
			switch (appStatus)
			{
				case IN_BACKGROUND:
					sendNotification(notification);
					break;


				case IN_FOREGROUND:
					analyseNotification(notification);
					break;
			}
		}
	}

	/**
	 * While LauncherActivity is current a system notification is posted instead; otherwise the
	 * tone plays (except for flag 8) and AppManager shows the notification.
	 */
	private void analyseNotification(final AppNotification notification)
	{
		final AppManager appManager = AppManager.getInstance();

		if(appManager.getActivity() instanceof LauncherActivity)
		{
			sendNotification(notification);
		}
		else
		{
			if (notification.getFlag() != 8)
				ringtone();

			appManager.showNotification(notification);
		}
	}

	/**
	 * Flag 7 only updates fleet availability (is_available 1 gives true, any other value false),
	 * flag 8 is dropped, and every other flag becomes a system notification.
	 */
	private void resolveNotificationAction(AppNotification notification)
	{
		switch (notification.getFlag())
		{
			case 7:
				AppManager.getInstance().setFleetStatus(getApplicationContext(), notification.getIs_available() == 1);
				break;

			case 8:

				break;

			default:
				sendNotification(notification);
				break;
		}
	}





	/**
	 * Flag 8 is passed to the current activity's listener; every other flag is stored and, when
	 * the notifications setting is on, posted under one fixed id, so each new one replaces the
	 * last.
	 */
	private void sendNotification(final AppNotification notification)
	{
		/**
		 * Saving push notification to next activity
		 */
		Bundle b = new Bundle();
		// Keyed by NotificationReceiver's class name so the receiver can read it back.
		b.putParcelable(NotificationReceiver.class.getName(), notification);

		/**
		 * Setting up intent to send to notification receiver at next activity
		 */
		Intent ntfIntent = getNotificationIntent();
		ntfIntent.putExtras(b);

		Intent declineIntent = getNotificationIntent();
		declineIntent.setAction("decline");
		declineIntent.putExtras(b);

		Intent openIntent = getNotificationIntent();
		openIntent.setAction("open");
		openIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		openIntent.putExtras(b);

		// accept_button 0 maps to "acknowledge", 1 to "accept", 2 to "ok"; any other value leaves
		// the intent without an action.
		if (notification.getAccept_button() == 0) {
			ntfIntent.setAction("acknowledge");
		} else if (notification.getAccept_button() == 1) {
			ntfIntent.setAction("accept");
		}else if (notification.getAccept_button() == 2) {
			ntfIntent.setAction("ok");
		}


		if (notification.getFlag() == 8)
		{
			try
			{
				final Activity activity = AppManager.getInstance().getActivity();

				// If the current activity is null or does not implement the listener, flag 8 has
				// no effect.
				if (activity instanceof TaskNotificationDialog.Listener)
				{
                    activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        ((TaskNotificationDialog.Listener) activity).onTaskStatusChanged(notification.getFlag(), null);
                    }});
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			Context context = getApplicationContext();

			// Storage happens before the settings check, so messages are kept even when
			// notifications are turned off; flag 16 then resets stored notifications.
			if (notification.getFlag() != 1)
				notification.saveToSharedPreferences(context);

			if (notification.getFlag() == 16)
				AppNotification.resetNotification(context);

			if (!AppManager.getInstance().getSetting(context, Keys.Setting.NOTIFICATIONS))
				return;

			String msg = Utils.assign(notification.getMessage(), getString(R.string.obvalin_notification));

			notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			Intent notificationIntent = new Intent(this, LauncherActivity.class);
			notificationIntent.setAction(Intent.ACTION_MAIN);
			// The refresh broadcast goes out only when notifications are enabled, because the
			// settings check above returns first.
			Intent intent = new Intent("refresh_data");
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
			notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			// Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
			// PendingIntent whose extras are refreshed.
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			String ringtoneUrl = AppManager.getInstance().getNotificationTone(context);
			if (ringtoneUrl == null) {
				ringtoneUrl = "android.resource://" + getPackageName() + "/" + R.raw.notification;
			}
			// From O on, the channel's sound is the one that plays, and a channel keeps the sound it
			// was created with: each tone has its own channel.
			String toneChannelId = channelId + ringtoneUrl.hashCode();
			 // Example: a tone whose hashCode is -123 uses channel "notification_channel-123";
			 // createNotificationChannel is called each time and leaves an existing channel's
			 // sound unchanged.
			 if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			 {
					 if (mChannel == null || !mChannel.getId().equals(toneChannelId)) {
						 mChannel = new NotificationChannel(toneChannelId, getString(R.string.app_notifcation), NotificationManager.IMPORTANCE_DEFAULT);
						 mChannel.setSound(Uri.parse(ringtoneUrl), Notification.AUDIO_ATTRIBUTES_DEFAULT);
					 }
					 if(notificationManager != null){
					 notificationManager.createNotificationChannel(mChannel);
			 		}
			 }

			NotificationCompat.Builder notificationCompat = new NotificationCompat.Builder(this, toneChannelId)
					.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
					.setSmallIcon(R.mipmap.ic_notif)
					.setContentTitle(getString(R.string.app_name))
					.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
					.setContentText(msg);

			notificationCompat.setChannelId(toneChannelId);
			notificationCompat.setContentIntent(contentIntent);
			// Setting 0 gives an explicit pattern of 0 ms delay then 3000 ms of vibration; any
			// other value uses the system default vibration.
			if (AppManager.getInstance().getNotificationVibration(context) == 0) {
				notificationCompat.setVibrate(new long[]{0, 3000});
			} else {
				notificationCompat.setDefaults(Notification.DEFAULT_VIBRATE);
			}

			// This sound applies below O; from O on the channel's sound plays.
			notificationCompat.setSound(Uri.parse(ringtoneUrl));
			Notification systemNotification = notificationCompat.build();
			systemNotification.flags |= Notification.FLAG_AUTO_CANCEL;

			boolean repeat = AppManager.getInstance().getSetting(context, Keys.Setting.REPEAT_NOTIFICATIONS);
			if (repeat) {
				// Insistent makes the sound repeat until the user opens or dismisses the
				// notification.
				systemNotification.flags |= Notification.FLAG_INSISTENT;
			}
			systemNotification.defaults |= Notification.DEFAULT_LIGHTS;
			notificationManager.notify(NotificationReceiver.NOTIFICATION_ID, systemNotification);
		}
	}


	/**
	 * Method to vibrate and play the notification tone for two seconds
	 * @see MediaPlayer#create(Context, Uri)
	 * */
	private void ringtone()
	{
		try
		{
			// Runs on the main looper so that the Handler created inside the runnable is bound to
			// a looper thread.
			Handler handler = new Handler(getMainLooper());
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{


						// Vibrates for 1000 ms, shorter than the 2000 ms playback; the cancel
						// below is then a safeguard.
						Vibrator vibrator =(Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
						if(vibrator!=null){
							vibrator.vibrate(1000);
						}

						com.obvalin.utility.Log.v("Start play", "Play");
						String ringtoneUrl = AppManager.getInstance().getNotificationTone(getApplicationContext());
						if (ringtoneUrl == null)
						{
							ringtoneUrl = "android.resource://" + getPackageName() + "/" + R.raw.notification;
						}


                        // MediaPlayer.create returns null when the URI cannot be played, so start
                        // would throw; the surrounding catch prints it.
                        final MediaPlayer mp = MediaPlayer.create(getApplicationContext(), Uri.parse(ringtoneUrl));
						mp.start();
						// After 2000 ms playback stops and the player is released, so each call
						// frees its own player.
						new Handler().postDelayed(new Runnable()
						{
							public void run()
							{
								mp.stop();
								mp.release();
								if(vibrator!=null) {
									vibrator.cancel();
								}

							}
						}, (2 * 1000));
						com.obvalin.utility.Log.v("Play", "Play");
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			});

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Method to get notification intent to resolve notification before showing to user
	 * @return intent to the notification receiver with clear top and single top flags
	 * */
	private Intent getNotificationIntent()
	{
		// setFlags replaces any flags the intent already had with CLEAR_TOP and SINGLE_TOP.
		Intent intent = new Intent(this, NotificationReceiver.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return intent;
	}






	/**
	 * Method to fire countdown timer on successful push arrival
	 * @param appNotification to be action upon
	 * @see CountDownTimer
	 * */
	private void setTimer(final AppNotification appNotification)
	{
		// CountDownTimer needs a looper thread, so the timer is started from the main looper.
		Handler handler = new Handler(getMainLooper());
		handler.post(new Runnable()
		{
			@Override
			public void run() {
				try {
					// A timer of 0 means no expiry; otherwise, for example, 30 gives 30000 ms with
					// 1000 ms ticks that do nothing, then cancels the notification whose id is
					// job_id.
					if (appNotification.getTimer() != 0) {
						new CountDownTimer(appNotification.getTimer() * 1000, 1000) {
							@Override
							public void onTick(long millisUntilFinished) {
							}

							@Override
							public void onFinish() {
								((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(appNotification.getJob_id());
							}
						}.start();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

}
