package com.obvalin.appdata;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.brivevik.CaptureUserData;
import com.brivevik.FuguColorConfig;
import com.brivevik.FuguConfig;
import com.brivevik.FuguNotificationConfig;
import com.brivevik.GroupingTag;
import com.google.android.gms.maps.model.LatLng;
import com.obvalin.BuildConfig;
import com.obvalin.LauncherActivity;
import com.obvalin.R;
import com.obvalin.dialog.TaskNotificationDialog;
import com.obvalin.metering.Meter;
import com.obvalin.model.AppNotification;
import com.obvalin.model.FleetInfo;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.NewTaskData;
import com.obvalin.model.Team;
import com.obvalin.utility.Log;
import com.obvalin.utility.NetworkUtils;
import com.obvalin.utility.Prefs;
import com.obvalin.utility.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * App-wide state: the signed-in fleet, its settings (kept in Prefs), the screen in front and the
 * app's foreground state.
 */
public class AppManager {

    private static final String TAG = AppManager.class.getSimpleName();

    // Prefs keys
    private static final String KEY_LANGUAGE = "app_language";
    private static final String KEY_LOCATION_MODE = "location_mode_type";
    private static final String KEY_ROUTING = "routing_status";
    private static final String KEY_INVOICING = "invoicing_module_status";
    private static final String KEY_CACHING = "app_caching";
    private static final String KEY_UDP = "is_udp_enabled";
    private static final String KEY_FLEET_STATUS = "fleet_status";
    private static final String KEY_MAP_STYLE = "map_style";
    private static final String KEY_NOTIFICATION_TONE = "notification_tone";
    private static final String KEY_NOTIFICATION_TONE_NAME = "notification_tone_name";
    private static final String KEY_NOTIFICATION_VIBRATION = "notification_vibration";
    private static final String KEY_LAST_USERNAME = "last_username";
    private static final String KEY_LAST_TASK_LATITUDE = "last_task_latitude";
    private static final String KEY_LAST_TASK_LONGITUDE = "last_task_longitude";

    private static AppManager instance;
    private static Context applicationContext;

    private FleetInfo fleetInfo;
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);
    private Constants.AppStatus appStatus;
    private NewTaskData globalNewTaskData;
    private TaskNotificationDialog.Listener taskNotificationListener;
    private TaskNotificationDialog notificationDialog;
    private AlertDialog mockLocationDialog;
    private LatLng lastTaskLatLng;

    private AppManager() {
    }

    public static synchronized AppManager getInstance() {
        if (instance == null) instance = new AppManager();
        return instance;
    }

    /**
     * Keeps the application context of the given context, for code that has none (Restring with a
     * null context).
     */
    public static void setApplicationContext(Context context) {
        if (context == null) return;
        Context app = context.getApplicationContext();
        applicationContext = app != null ? app : context;
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    // ---------------------------------------------------------------- screens and app state

    /**
     * Called by every screen when it comes to the front.
     */
    public void resume(Activity activity) {
        setApplicationContext(activity);
        currentActivity = new WeakReference<>(activity);
        appStatus = Constants.AppStatus.IN_FOREGROUND;
    }

    /**
     * Called by every screen when it leaves the front.
     */
    public void pause(Activity activity) {
        if (getActivity() == activity) {
            appStatus = Constants.AppStatus.IN_BACKGROUND;
        }
        if (notificationDialog != null && getActivity() == activity) {
            dismissNotificationDialog();
        }
    }

    /**
     * @return the screen last resumed (null when none, or when it was destroyed)
     */
    public Activity getActivity() {
        return currentActivity.get();
    }

    /**
     * @return IN_FOREGROUND while a screen is resumed, IN_BACKGROUND after it paused, null when no
     * screen has run in this process
     */
    public Constants.AppStatus getAppStatus() {
        return appStatus;
    }

    // ---------------------------------------------------------------- fleet and session

    /**
     * @return the signed-in fleet; read from Prefs when not yet held in memory (null when none)
     */
    public FleetInfo getFleetInfo() {
        if (fleetInfo == null && applicationContext != null) {
            try {
                fleetInfo = Dependencies.getFleetInfo(applicationContext);
            } catch (RuntimeException e) {
                // No login data saved.
                fleetInfo = null;
            }
        }
        return fleetInfo;
    }

    public void setFleetInfo(FleetInfo fleetInfo) {
        this.fleetInfo = fleetInfo;
        if (fleetInfo != null && applicationContext != null && !Utils.isEmpty(fleetInfo.getEmail())) {
            Prefs.with(applicationContext).save(KEY_LAST_USERNAME, fleetInfo.getEmail());
        }
    }

    /**
     * Puts the email of the last signed-in fleet into the field.
     */
    public void loadCredentials(Context context, EditText etUsername) {
        String username = Prefs.with(context).getString(KEY_LAST_USERNAME, "");
        if (etUsername != null && !Utils.isEmpty(username)) {
            etUsername.setText(username);
            Utils.adjustCursor(etUsername);
        }
    }

    /**
     * Signs the fleet out locally: stops tracking, clears the session and notifications and opens
     * the sign-in screen as the only screen.
     *
     * @param sessionExpired true when the server rejected the access token; a message says so
     */
    public void invalidateSession(Context context, boolean sessionExpired) {
        Context ctx = context != null ? context : applicationContext;
        if (ctx == null) return;
        setApplicationContext(ctx);

        if (getFleetStatus(ctx) || "on".equalsIgnoreCase(Prefs.with(ctx).getString("meteringstate", "off"))) {
            try {
                new Meter(ctx).stop();
            } catch (RuntimeException e) {
                Log.e(TAG, "Could not stop tracking: " + e.getMessage());
            }
        }

        Prefs prefs = Prefs.with(ctx);
        prefs.remove("obvalin_access_token");
        prefs.remove("login_data");
        prefs.remove("fleet_id");
        prefs.remove(KEY_FLEET_STATUS);
        prefs.save("login_status", false);
        fleetInfo = null;
        FuguConfig.getInstance().clearUserData();
        globalNewTaskData = null;
        taskNotificationListener = null;
        dismissNotificationDialog();
        dismissMockLocationDialog();

        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) notificationManager.cancelAll();

        if (sessionExpired) {
            Toast.makeText(ctx, Restring.getString(ctx, R.string.session_expired_text), Toast.LENGTH_LONG).show();
        }

        Intent intent = new Intent(ctx, LauncherActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        ctx.startActivity(intent);
        if (context instanceof Activity) ((Activity) context).finish();
    }

    /**
     * Saves whether the fleet is on duty; going on duty starts location tracking, going off duty
     * stops it.
     */
    public void setFleetStatus(Context context, boolean onDuty) {
        Prefs.with(context).save(KEY_FLEET_STATUS, onDuty);
        boolean tracking = "on".equalsIgnoreCase(Prefs.with(context).getString("meteringstate", "off"));
        try {
            if (onDuty && !tracking) {
                new Meter(context).start();
            } else if (!onDuty && tracking) {
                new Meter(context).stop();
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "Could not change tracking: " + e.getMessage());
        }
    }

    /**
     * @return true while the fleet is on duty
     */
    public boolean getFleetStatus(Context context) {
        return Prefs.with(context).getBoolean(KEY_FLEET_STATUS, false);
    }

    /**
     * Restarts location tracking (with the current location mode) while the fleet is on duty.
     */
    public void restartLocationUpdateService(Context context) {
        if (!getFleetStatus(context)) return;
        try {
            Meter meter = new Meter(context);
            if ("on".equalsIgnoreCase(Prefs.with(context).getString("meteringstate", "off"))) {
                meter.stop();
            }
            meter.start();
        } catch (RuntimeException e) {
            Log.e(TAG, "Could not restart tracking: " + e.getMessage());
        }
    }

    /**
     * Records the position of the latest task status change or tracked point.
     */
    public void updateTaskStatus(LatLng latLng) {
        if (latLng == null) return;
        lastTaskLatLng = latLng;
        if (applicationContext != null) {
            Prefs prefs = Prefs.with(applicationContext);
            prefs.save(KEY_LAST_TASK_LATITUDE, String.valueOf(latLng.latitude));
            prefs.save(KEY_LAST_TASK_LONGITUDE, String.valueOf(latLng.longitude));
        }
    }

    // ---------------------------------------------------------------- fleet settings

    public Constants.LocationMode getLocationMode(Context context) {
        return Constants.LocationMode.getLocationMode(Prefs.with(context).getInt(KEY_LOCATION_MODE, 1));
    }

    public void setLocationMode(Context context, int locationModeType) {
        Prefs.with(context).save(KEY_LOCATION_MODE, locationModeType);
    }

    public void setLocationMode(Context context, String locationModeType) {
        setLocationMode(context, Utils.toInt(locationModeType));
    }

    public void setRouting(Context context, boolean enabled) {
        Prefs.with(context).save(KEY_ROUTING, enabled);
    }

    public boolean isRoutingEnabled(Context context) {
        return Prefs.with(context).getBoolean(KEY_ROUTING, false);
    }

    public void setInvoicingModule(Context context, boolean enabled) {
        Prefs.with(context).save(KEY_INVOICING, enabled);
    }

    public boolean isInvoicingModuleEnabled(Context context) {
        return Prefs.with(context).getBoolean(KEY_INVOICING, false);
    }

    public void setCaching(Context context, boolean enabled) {
        Prefs.with(context).save(KEY_CACHING, enabled);
    }

    /**
     * @return true when the fleet may work offline (changes are kept locally and synced later)
     */
    public boolean isCachingEnable(Context context) {
        return Prefs.with(context).getBoolean(KEY_CACHING, false);
    }

    /**
     * @return true when a change must be kept locally: caching is on and the device is offline
     */
    public boolean isCachingRequired(Context context) {
        return isCachingEnable(context) && !NetworkUtils.isDeviceOnline(context);
    }

    /**
     * @return true when a failed request must be kept locally: caching is on and the failure was a
     * network error
     */
    public boolean isCachingRequired(Context context, int statusCode) {
        return isCachingEnable(context) && statusCode == Codes.StatusCode.NETWORK_ERROR.getStatusCode();
    }

    /**
     * @return true when work can go on: the device is online or changes can be kept locally
     */
    public boolean isNetworkOrCacheEnable(Context context) {
        return NetworkUtils.isDeviceOnline(context) || isCachingEnable(context);
    }

    public void setUdpMode(Context context, boolean enabled) {
        Prefs.with(context).save(KEY_UDP, enabled);
    }

    public boolean isUdpEnable(Context context) {
        return Prefs.with(context).getBoolean(KEY_UDP, false);
    }

    // ---------------------------------------------------------------- user settings

    public boolean getSetting(Context context, Keys.Setting setting) {
        return Prefs.with(context).getBoolean(setting.getKey(), setting.getDefaultValue());
    }

    /**
     * @return the language code chosen in the app (default {@link BuildConfig#APPLICATION_LANGUAGE})
     */
    public String getLanguage(Context context) {
        if (context == null) context = applicationContext;
        if (context == null) return BuildConfig.APPLICATION_LANGUAGE;
        return Prefs.with(context).getString(KEY_LANGUAGE, BuildConfig.APPLICATION_LANGUAGE);
    }

    public boolean isEnglishLanguage(Context context) {
        return Constants.AppLanguage.ENGLISH.code.equalsIgnoreCase(getLanguage(context));
    }

    /**
     * @return the word the app uses for a task
     */
    public String callTaskas(Context context) {
        return Restring.getString(context, R.string.task_en);
    }

    /**
     * @return 0 for the default map style, 1 for the dark one
     */
    public int getMapStyleApp(Context context) {
        return Prefs.with(context).getInt(KEY_MAP_STYLE, BuildConfig.MAP_COLOR_THEME);
    }

    /**
     * @return the chosen notification sound URI, or null for the default sound
     */
    public String getNotificationTone(Context context) {
        return Prefs.with(context).getString(KEY_NOTIFICATION_TONE, null);
    }

    public void setNotificationTone(Context context, String toneUri) {
        if (toneUri == null) {
            Prefs.with(context).remove(KEY_NOTIFICATION_TONE);
        } else {
            Prefs.with(context).save(KEY_NOTIFICATION_TONE, toneUri);
        }
    }

    public String getNotificationToneName(Context context) {
        return Prefs.with(context).getString(KEY_NOTIFICATION_TONE_NAME, Restring.getString(context, R.string.default_text));
    }

    public void setNotificationToneName(Context context, String toneName) {
        Prefs.with(context).save(KEY_NOTIFICATION_TONE_NAME, toneName);
    }

    /**
     * @return 1 for the default vibration, 0 for one long vibration
     */
    public int getNotificationVibration(Context context) {
        return Prefs.with(context).getInt(KEY_NOTIFICATION_VIBRATION, 1);
    }

    // ---------------------------------------------------------------- device

    public boolean isPermissionGranted(Activity activity, String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for the permissions that are not yet granted.
     *
     * @param message shown as a toast before asking again after a refusal (may be null)
     * @return true when all permissions are already granted
     */
    public boolean askUserToGrantPermission(Activity activity, String[] permissions, String message, int requestCode) {
        java.util.List<String> missing = new java.util.ArrayList<>();
        boolean explain = false;
        for (String permission : permissions) {
            if (!isPermissionGranted(activity, permission)) {
                missing.add(permission);
                explain |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            }
        }
        if (missing.isEmpty()) return true;
        if (explain && message != null) {
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
        return false;
    }

    /**
     * @return true when the device takes its time from the network (Android's default when the
     * setting was never written)
     */
    public boolean isTimeAutomatic(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 1) == 1;
    }

    /**
     * Shows, on the screen in front, that a mock location was detected (once while it stays open).
     */
    public void showMockLocationDialog() {
        final Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mockLocationDialog != null && mockLocationDialog.isShowing()) return;
                mockLocationDialog = new AlertDialog.Builder(activity)
                        .setMessage(Restring.getString(activity, R.string.mock_location_detected_text))
                        .setCancelable(false)
                        .create();
                mockLocationDialog.show();
            }
        });
    }

    public void dismissMockLocationDialog() {
        final AlertDialog dialog = mockLocationDialog;
        if (dialog == null) return;
        mockLocationDialog = null;
        Activity activity = getActivity();
        Runnable dismiss = new Runnable() {
            @Override
            public void run() {
                if (dialog.isShowing()) dialog.dismiss();
            }
        };
        if (activity != null) activity.runOnUiThread(dismiss);
        else dismiss.run();
    }

    // ---------------------------------------------------------------- new tasks and notifications

    public NewTaskData getGlobalNewTaskData() {
        return globalNewTaskData;
    }

    public void setGlobalNewTaskData(NewTaskData newTaskData) {
        this.globalNewTaskData = newTaskData;
    }

    /**
     * The screen that is told when a task notification is acted on.
     */
    public void registerTaskNotificationListener(TaskNotificationDialog.Listener listener) {
        this.taskNotificationListener = listener;
    }

    /**
     * Shows a task notification in a dialog on the screen in front. Its button tells the screen in
     * front when that screen is a listener, otherwise the registered listener.
     */
    public void showNotification(final AppNotification notification) {
        final Activity activity = getActivity();
        if (activity == null || activity.isFinishing() || notification == null) return;
        final TaskNotificationDialog.Listener listener = activity instanceof TaskNotificationDialog.Listener
                ? (TaskNotificationDialog.Listener) activity : taskNotificationListener;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissNotificationDialog();
                notificationDialog = new TaskNotificationDialog.Builder(activity)
                        .notification(notification)
                        .listener(listener)
                        .build();
                notificationDialog.show();
            }
        });
    }

    public void dismissNotificationDialog() {
        if (notificationDialog != null) {
            try {
                notificationDialog.dismiss();
            } catch (RuntimeException e) {
                Log.e(TAG, "dismissNotificationDialog: " + e.getMessage());
            }
            notificationDialog = null;
        }
    }

    /**
     * Sets up the chat for the signed-in fleet when it has chat. Chat is set up only once per
     * process: it is skipped when the chat library already holds user data.
     */
    public void initializeFugu(Activity activity) {
        FleetInfo fleetInfo = getFleetInfo();
        if (fleetInfo == null || !fleetInfo.isFuguChatEnable() || FuguConfig.getInstance().getUserData() != null) {
            return;
        }
        HashMap<String, String> userMeta = new HashMap<>();
        userMeta.put("role", "0");
        userMeta.put("device_type", String.valueOf(Dependencies.ANDROID));
        userMeta.put("app_name", activity.getString(R.string.app_name));
        ArrayList<Team> teams =fleetInfo.getTeams();
        ArrayList<GroupingTag> tagList = new ArrayList<>();
        if(teams != null && !teams.isEmpty()){
            for (Team team : teams) {
                GroupingTag tag = new GroupingTag();
                tag.setTeamId(team.getTeam_id());
                tag.setTagName(team.getTeam_name());
                tagList.add(tag);
            }
        }
        FuguNotificationConfig.updateFcmRegistrationToken(Dependencies.getDeviceToken(activity));
        CaptureUserData userData = new CaptureUserData.Builder()
                .userUniqueKey("driver"+Utils.toInt(fleetInfo.getFleet_id()))
                .fullName(fleetInfo.getName())
                .email(fleetInfo.getEmail())
                .phoneNumber(fleetInfo.getPhone())
                .latitude(LocationUtils.LATITUDE)
                .longitude(LocationUtils.LONGITUDE)
                .customAttributes(userMeta)
                .build();
        // appType is the user id followed by "4" and "01" joined as text, for example user 12
        // gives "12401".
        String appType = fleetInfo.getUser_id() + "4" + "01";
        Log.i("user_id", "==" + fleetInfo.getUser_id());
        Log.e(TAG, "apptype :: " + appType);
        String fuguToken = fleetInfo.getFugu_token();
        int businessId = fleetInfo.getUser_id();
        String baseUrl = Config.isRelease()?"live":"live";
        String fuguResellerKey ="com.pickup.au.driver.provider";
        boolean isChatSelected = true;
        FuguConfig.initReseller(fuguToken,
                businessId,
                appType,
                activity,
                baseUrl,
                userData, fuguResellerKey, isChatSelected);

        FuguNotificationConfig.handleFuguPushNotification(activity, Dependencies.getFuguBundle());

        (FuguConfig.getInstance()).setHomeUpIndicatorDrawableId(R.drawable.ic_go_back_black);

        FuguColorConfig colorConfig = new FuguColorConfig.Builder()

                .fuguActionBarBg("#ffffff")
                .fuguActionBarText("#000000")
                .fuguBgMessageYou("#ffffff")
                .fuguBgMessageFrom("#f5f5f5")
                .fuguPrimaryTextMsgYou("#000000")
                .fuguMessageRead("#333333")
                .fuguPrimaryTextMsgFrom("#000000")
                .fuguSecondaryTextMsgYou("#8e8e8e")
                .fuguSecondaryTextMsgFrom("#8e8e8e")
                .fuguTextColorPrimary("#000000")
                .fuguChannelDateText("#c7c7c7")
                .fuguChatBg("#ffffff")
                .fuguBorderColor("#c7c7c7")
                .fuguChatDateText("#7c7c7c")
                .fuguThemeColorPrimary("#333333")
                .fuguThemeColorSecondary("#333333")
                .fuguTypeMessageBg("#ffffff")
                .fuguTypeMessageHint("#c7c7c7")
                .fuguTypeMessageText("#2c2333")
                .fuguChannelBg("#ffffff")
                .build();
        FuguConfig.getInstance().setColorConfig(colorConfig);

    }

    // ---------------------------------------------------------------- analytics

    public void logFirebaseEvent(String event) {
        logFirebaseEvent(event, null);
    }

    /**
     * Records an analytics event in the log.
     */
    public void logFirebaseEvent(String event, Bundle bundle) {
        Log.i("Analytics", event + (bundle != null ? " " + bundle : ""));
    }
}
