/*
 * Static accessors for device, session and app state, most of them thin wrappers that read or
 * write one Prefs key. The access token, device token, fleet id, login data and home filters go to
 * Prefs, while the Fugu bundle lives only in a static field. Fleet info is not stored on its own
 * but as the first entry of the saved LoginData, so it depends on login data having been saved
 * first. The device, version, time zone and locale helpers read from the platform or from
 * AppManager and fall back to fixed values or marker strings when lookups fail.
 */
package com.obvalin.appdata;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;

import com.obvalin.R;
import com.obvalin.model.Filters;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.LoginData;
import com.obvalin.utility.Log;
import com.obvalin.utility.Prefs;
import com.obvalin.utility.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class Dependencies {

    /**
     * Default device type returned by getDeviceType when none has been saved.
     */
    public final static int ANDROID = 4;
    /**
     * Fallback version code, returned only if the package lookup in getAppVersionCode fails.
     */
    private final static int STORE_VERSION = 390;
    private final static String STORE_VERSION_NAME = "3.9.0";
    public final static boolean isSignupAvailable = false;

    /**
     * Kept in memory only and never written to Prefs, so it stays null until setFuguBundle is
     * called in the current process.
     */
    private static Bundle fuguBundle;

    public static String getAccessToken(Context context) {
        // An empty string, not null, means no token has been saved.
        return Prefs.with(context).getString("obvalin_access_token", "");
    }

    public static int getDeviceType(Context context) {
        return Prefs.with(context).getInt("device_type", ANDROID);
    }

    public static void saveDeviceType(Context context, int deviceType) {
        Prefs.with(context).save("device_type", deviceType);
    }

    public static void setSignupEnable(Context context, boolean isSignupEnable) {
        Prefs.with(context).save("signup_enable", isSignupEnable);
    }

    public static boolean isSignupEnabled(Context context) {
        return Prefs.with(context).getBoolean("signup_enable", false);
    }

    public static String getDeviceToken(Context context) {
        return Prefs.with(context).getString("obvalin_device_token", "");
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Concatenating with "" hands capitaliseWords a non-null string even if the manufacturer
        // field is null.
        return Utils.capitaliseWords("" + manufacturer) + " " + model;
    }

    public static String getDeviceOSVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * Returns either an identifier or one of the marker strings "Permission not granted" or "Not
     * Found", so callers must check for those before using the result as an id.
     */
    public static String getDeviceId(Activity activity) {
        if (AppManager.getInstance().isPermissionGranted(activity, Manifest.permission.READ_PHONE_STATE)) {
            try {
                String imei = "";
                if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    return "Permission not granted";
                }
                TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    try {
                        // getImei exists from API 26 onward, and older devices use getDeviceId;
                        // any exception leaves imei empty so the Android ID fallback below still
                        // runs.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            imei = telephonyManager.getImei();
                        } else {
                            imei = telephonyManager.getDeviceId();
                        }
                    } catch (Exception e) {
                    }
                    Log.e("imei", "=" + imei);
                    // Fall back to the Android ID when no IMEI is available
                    if (Utils.isEmpty(imei)) {
                        imei = Settings.Secure.getString(activity.getContentResolver(),
                                Settings.Secure.ANDROID_ID);
                    }
                    if (Utils.isEmpty(imei)) {
                        return "Not Found";
                    }
                    return imei;
                } else {
                    return "Not Found";
                }
            } catch (Exception e) {
                e.printStackTrace();
                return "Permission not granted";
            }
        } else {
            return "Permission not granted";
        }
    }

    public static long getAppVersionCode(Context context) {
        long appVersionLatest = STORE_VERSION;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // On success the installed version code replaces the STORE_VERSION default; the int is
            // widened to long.
            appVersionLatest = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appVersionLatest;
    }

    public static String getAppVersionName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return STORE_VERSION_NAME;
    }

    public static long getTimeZoneInMinutes() {
        TimeZone timeZone = TimeZone.getDefault();
        Calendar gc = GregorianCalendar.getInstance(timeZone);
        // The offset is taken at the current instant, so daylight saving is included; integer
        // division truncates, e.g. UTC+5:30 gives 19800000 ms / 60000 = 330.
        return timeZone.getOffset(gc.getTimeInMillis()) / (1000 * 60);
    }

    public static void saveAccessToken(Context context, String accessToken) {
        Prefs.with(context).save("obvalin_access_token", accessToken);
    }

    public static void saveDeviceToken(Context context, String deviceToken) {
        Prefs.with(context).save("obvalin_device_token", deviceToken);
    }

    public static FleetInfo getFleetInfo(Context context) {
        // Reads the stored login data twice and returns its first fleet entry, so that list must
        // be non-null and non-empty; null is returned only for a null context or no saved login
        // data.
        return context != null && getLoginData(context) != null ? getLoginData(context).getFleetInfo().get(0) : null;
    }

    public static void saveFleetInfo(Context context, FleetInfo fleetInfo) {
        // Requires login data to have been saved already, since its fleet list is replaced here.
        LoginData loginData = getLoginData(context);
        ArrayList<FleetInfo> fleetInfos = new ArrayList<>();
        fleetInfos.add(fleetInfo);
        // The whole list is replaced by a single entry, which getFleetInfo then reads back as
        // index 0.
        loginData.setFleetInfo(fleetInfos);
        Dependencies.saveLoginData(context, loginData);
    }

    public static void saveFleetId(Context context, String fleetId) {
        Prefs.with(context).save("fleet_id", fleetId);
    }

    public static String getFleetId(Context context) {
        // Unlike the token getters, this returns null when no fleet id has been saved.
        return Prefs.with(context).getString("fleet_id", null);
    }

    public static void saveLoginData(Context context, LoginData loginData) {
        Prefs.with(context).save("login_data", loginData);
    }

    public static LoginData getLoginData(Context context) {
        // Returns the object stored by saveLoginData under the same "login_data" key.
        return Prefs.with(context).getObject("login_data", LoginData.class);
    }

    public static Bundle getFuguBundle() {
        return fuguBundle;
    }

    public static void setFuguBundle(Bundle fuguBundle) {
        Dependencies.fuguBundle = fuguBundle;
    }

    public static Filters getFilters(Context context) {
        return Prefs.with(context).getObject("filters_home", Filters.class);
    }

    public static void saveFilters(Context context, Filters filters) {
        Prefs.with(context).save("filters_home", filters);
    }

    public static Locale getLocale(Context context) {
        return new Locale(AppManager.getInstance().getLanguage(context));
    }

    public static String getStringLocale(Context context) {
        // String.valueOf uses Locale.toString, so a language "en" yields "en".
        return String.valueOf(new Locale(AppManager.getInstance().getLanguage(context)));
    }

    public static boolean isStripeConnectSkipped(Context context) {
        return Prefs.with(context).getBoolean("skip_stripe_connect", false);
    }

    public static void setStripeConnectSkipped(Context context, boolean stripeConnectSkipped) {
        Prefs.with(context).save("skip_stripe_connect", stripeConnectSkipped);
    }

    public static String getChannel(Context context) {
        // Spaces are replaced after concatenation, so an app name "My App" gives
        // "My_App_Android:com.pickup.au.driver".
        return new StringBuilder().append(context.getString(R.string.app_name)).append(" Android").append(":com.pickup.au.driver").toString().replace(' ', '_');
    }
}
