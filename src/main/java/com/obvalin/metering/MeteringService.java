/*
 * Foreground service that keeps distance metering running: each start takes a partial wake lock
 * once, cancels any pending self-restart alarm, starts the shared GpsDistanceCalculator and
 * schedules a repeating broadcast to PathUploadReceiver. When the task is removed or the service
 * is destroyed, it saves the calculator's state and, if the database or the "meteringstate"
 * preference still says on, schedules its own restart one second later; otherwise it stops the
 * calculator, deletes current-path items and cancels the upload alarm. Each alarm and its cancel
 * build matching PendingIntents from the same request code, target class and action.
 */
package com.obvalin.metering;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import com.obvalin.LauncherActivity;
import com.obvalin.R;
import com.obvalin.appdata.AppManager;
import com.obvalin.utility.Log;
import com.obvalin.utility.Prefs;

public class MeteringService  extends Service {
    private final static String TAG = MeteringService.class.getSimpleName();
    /**
     * Action set on the upload broadcast; both startUploadPathAlarm and cancelUploadPathAlarm use
     * it so the cancel matches the scheduled PendingIntent.
     */
    public static final String UPLOAD_PATH = "com.mapmeter.UPLOAD_PATH";
    public static final int UPLOAD_PATH_PI_REQUEST_CODE = 112;
    public static final long ALARM_REPEAT_INTERVAL = 30*1000;
    private PowerManager.WakeLock pWakeLock;
    /**
     * Static, so the channel object is built once per process and reused on later starts.
     */
    private static NotificationChannel notificationChannel;

    public MeteringService() {
        Log.e("MeteringService"," instance created");
    }

    public static GpsDistanceCalculator gpsInstance(Context context){
        // Reads the saved total distance, haversine total and last-location time from preferences
        // on each call and passes them to GpsDistanceCalculator.getInstance.
        return GpsDistanceCalculator.getInstance(context,GpsDistanceCalculator.getTotalDistanceFromSP(context),
                GpsDistanceCalculator.getLastLocationTimeFromSP(context),GpsDistanceCalculator.getTotalHaversineDistanceFromSP(context));
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * The legacy onStart still runs after onStartCommand, so this setup happens on every start,
     * except the wake lock, taken on the first one only. It clears any pending restart alarm
     * before tracking resumes.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        Log.e(TAG,"onStart");
        if (pWakeLock == null) {
            PowerManager powermanager = (PowerManager) getSystemService(POWER_SERVICE);
            // A partial wake lock keeps the CPU running with the screen off; it is held until
            // onDestroy releases it.
            pWakeLock = powermanager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "OBVALIN");
            pWakeLock.acquire();
        }

        // Clears a restart scheduled by restartServiceViaAlarm, matched by request code 1 and the
        // same intent, so a running service is not launched again by a stale alarm.
        cancelAlarm();
        gpsInstance(MeteringService.this).start();

        startUploadPathAlarm();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.e(TAG,"onStartCommand");
        super.onStartCommand(intent, flags, startId);
        startForegroundService();
        // START_STICKY asks the system to recreate the service after it is killed, calling
        // onStartCommand again with a null intent.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.e(TAG,"onTaskRemoved");
        restartServiceViaAlarm();
    }

    private void startUploadPathAlarm() {

        Log.e(TAG, "startUploadPathAlarm");
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so this only detects
        // an upload alarm set earlier.
        boolean isAlarmUp = (PendingIntent.getBroadcast(MeteringService.this, UPLOAD_PATH_PI_REQUEST_CODE, new Intent(this,PathUploadReceiver.class).setAction(UPLOAD_PATH), PendingIntent.FLAG_NO_CREATE) != null);
        if (isAlarmUp) {
            cancelUploadPathAlarm();
        }
        Intent intent = new Intent(this,PathUploadReceiver.class);
        intent.setAction(UPLOAD_PATH);

        long elapsedReal = SystemClock.elapsedRealtime();
        final PendingIntent pendingAlarm = PendingIntent.getBroadcast(this, UPLOAD_PATH_PI_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        try {
            AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
            // AlarmManager takes milliseconds, so a location update frequency of 30 gives a 30000
            // ms repeat; the first alarm is due immediately and wakes the device.
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, elapsedReal, AppManager.getInstance().getLocationMode(MeteringService.this).getLocationUpdateFrequency() * 1000, pendingAlarm);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void cancelUploadPathAlarm() {
        Log.e(TAG, "cancelUploadPathAlarm");
        Intent intent = new Intent(this,PathUploadReceiver.class);
        intent.setAction(UPLOAD_PATH);

        final PendingIntent pendingAlarm = PendingIntent.getBroadcast(this, UPLOAD_PATH_PI_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingAlarm);
        // Cancelling the PendingIntent itself also makes the FLAG_NO_CREATE lookup return null
        // afterwards.
        pendingAlarm.cancel();
    }

    private void restartServiceViaAlarm() {
        Log.e(TAG, "restartServiceViaAlarm");
        try {
            // State is saved in its own try block, so a failure here does not stop the restart
            // decision below.
            gpsInstance(MeteringService.this).saveState();
        }catch (Exception e1){
            e1.printStackTrace();
        }

        try {
            String sqliteStatus = DatabaseMM.getInstance(this).getMeteringState();
            String prefStatus = Prefs.with(this).getString("meteringstate","off");
            // Metering counts as off only when neither store says on; then path data is discarded
            // instead of scheduling a restart.
            if (!"on".equalsIgnoreCase(sqliteStatus) && !"on".equalsIgnoreCase(prefStatus)) {
                gpsInstance(this).stop();
                DatabaseMM.getInstance(this).deleteAllCurrentPathItems();

                cancelUploadPathAlarm();
            }else {
                Intent restartService = new Intent(getApplicationContext(), this.getClass());
                restartService.setPackage(getPackageName());
                // Request code 1 and FLAG_ONE_SHOT here must match the PendingIntent built in
                // cancelAlarm for that cancel to find it.
                PendingIntent restartServicePI = PendingIntent.getService(getApplicationContext(), 1, restartService,PendingIntent.FLAG_ONE_SHOT);
                //Restart the service once it has been killed android
                AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                // ELAPSED_REALTIME does not wake the device, so the restart fires one second later
                // or at the next wake-up.
                alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000,restartServicePI);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void cancelAlarm(){
        Log.e(TAG, "cancelAlarm");
        try {
            Intent restartService = new Intent(getApplicationContext(), this.getClass());
            restartService.setPackage(getPackageName());
            PendingIntent restartServicePI = PendingIntent.getService(getApplicationContext(), 1, restartService,PendingIntent.FLAG_ONE_SHOT);
            AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            if(alarmService != null)
                alarmService.cancel(restartServicePI);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy");

        if (pWakeLock != null) {

            // Released before the restart is scheduled; a new instance starts with no lock and
            // acquires its own in onStart.
            pWakeLock.release();
        }

        stopForeground(true);

        // Same path as onTaskRemoved, so stopping the service while the state is still on
        // schedules it to come back.
        restartServiceViaAlarm();
    }

    private void startForegroundService(){
        // for android >= 26
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Tapping the notification opens LauncherActivity.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, LauncherActivity.class), 0);

            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationChannel == null) {
                notificationChannel = new NotificationChannel("notification_metering", getString(R.string.service_notification), NotificationManager.IMPORTANCE_LOW);
            }
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }

            notificationChannel.setSound(null, null);
            String body = getString(R.string.is_fetching_your_location);

            Notification notification = new NotificationCompat.Builder(this, "notification_metering")
                    .setSmallIcon(R.mipmap.ic_notif)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(body)) //Set the text for a big text style notification.
                    .setContentText(body)
                    .setContentIntent(pendingIntent)
                    .setChannelId("notification_metering")
                    .build();
            // The notification ID passed to startForeground must be nonzero; below API 26 this
            // block is skipped and the service stays a plain started service.
            startForeground(1450,notification);
        }
    }
}
