package com.obvalin.appdata;

import android.content.Context;
import android.os.Build;

import com.obvalin.utility.Prefs;

public class Config {

    public static boolean isPunched = false;
    public static boolean isWhiteLabel = true;
    public static final int DEVICE_API_LEVEL = Build.VERSION.SDK_INT;

    public static String getServerUrl(Context context) {
        // In MANUAL mode the URL comes from the stored "obvalin_app_manual_mode" value, falling
        // back to the live URL; any other mode uses its enum URL.
        return getCurrentAppModeName(context).equalsIgnoreCase(AppMode.MANUAL.name()) ? Prefs.with(context).getString("obvalin_app_manual_mode", getDefaultAppMode().serverUrl) :
                getCurrentAppMode(context).serverUrl;
    }

    /**
     * Base URL of the Google web APIs (geocoding, directions, places), ending in "/"; the Prefs key
     * "google_api_url" overrides the real host.
     */
    public static String getGoogleApiUrl(Context context) {
        return Prefs.with(context).getString("google_api_url", "https://maps.googleapis.com/");
    }

    /*Change App Mode*/

    private static AppMode getDefaultAppMode() {
        return AppMode.PICUP_LIVE;
    }

    /**
     * Release builds always resolve to the default mode and persist it, overwriting any mode saved
     * earlier, so MANUAL is never reached here while isRelease() returns true.
     */
    private static AppMode getCurrentAppMode(Context context) {
        AppMode appMode = null;
        if (isRelease()) {
            appMode = getDefaultAppMode();
        } else {
            appMode = getAppMode(context);
        }
        setAppMode(context, appMode.name());
        return appMode;
    }

    public static void setAppMode(Context context, String mode) {
        Prefs.with(context).save("obvalin_app_mode", mode);
    }

    private static AppMode getAppMode(Context context) {
        // valueOf throws IllegalArgumentException if the stored name matches no constant.
        return AppMode.valueOf(getCurrentAppModeName(context));
    }

    public static String getCurrentAppModeName(Context context) {
        return Prefs.with(context).getString("obvalin_app_mode", getDefaultAppMode().name());
    }

    private static boolean isAutomatedBuild() {
        return false;
    }

    public static boolean isRelease() {
        return true;
    }

    public enum AppMode {
        PICUP_DEV("https://dev-api.courier.example", "dev"),
        PICUP_TEST("https://test-api.courier.example", "test"),
        PICUP_STAGING("https://staging-api.courier.example", "staging"),
        PICUP_LIVE("https://live-api.courier.example", "live"),
        MANUAL("", "manual");

        private final String serverUrl;

        /**
         * The name argument is ignored; only serverUrl is kept, and MANUAL's URL is empty.
         */
        AppMode(String serverUrl, String name) {
            this.serverUrl = serverUrl;
        }
    }

}
