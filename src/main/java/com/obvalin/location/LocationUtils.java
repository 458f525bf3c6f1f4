/*
 * Keeps the device's last accepted coordinates in two static fields and mirrors them into
 * preferences as raw long bits, so they survive restarts and can be read back as a Location or
 * LatLng. saveLocation updates both copies after filtering out mock fixes, init reloads the fields
 * from preferences, and the string getters expose them only in foreground location mode. A
 * separate pair of preference keys holds a "good" location, written by saveGoodLocation and read
 * by getLastGoodLocation. Provider checks and LatLng-to-Location conversion are small helpers
 * around these.
 */
package com.obvalin.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import com.google.android.gms.maps.model.LatLng;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Config;
import com.obvalin.appdata.Constants;
import com.obvalin.utility.Prefs;

public class LocationUtils {
    /**
     * Shared across the process; both stay 0.0 until init or saveLocation sets them.
     */
    public static double LATITUDE;
    public static double LONGITUDE;

    public static String getLATITUDE(Context context) {
        // Any mode other than FOREGROUND_MODE yields an empty string instead of the coordinate, so
        // a latitude of 12.5 is returned as "12.5" only in foreground mode.
        return AppManager.getInstance().getLocationMode(context)==Constants.LocationMode.FOREGROUND_MODE?Double.toString(LATITUDE):"";
    }

    public static String getLONGITUDE(Context context) {
        return AppManager.getInstance().getLocationMode(context)==Constants.LocationMode.FOREGROUND_MODE?Double.toString(LONGITUDE):"";
    }

    public static void init(Context context) {
        try {
            // Doubles are stored as their raw 64-bit pattern; a missing key reads as 0 bits, which
            // decodes to 0.0.
            LATITUDE = Double.longBitsToDouble(Prefs.with(context).getLong("obvalin_latitude", 0));
            LONGITUDE = Double.longBitsToDouble(Prefs.with(context).getLong("obvalin_longitude", 0));
        } catch (Exception e) {
            // If reading fails, both keys are removed and init runs again, so the fields fall back
            // to the 0.0 default.
            Prefs.with(context).remove("obvalin_latitude");
            Prefs.with(context).remove("obvalin_longitude");
            init(context);
        }
    }

    public static void saveLocation(Context context, Location location) {
        // Null fixes and fixes judged mock are ignored, leaving both the fields and the stored
        // values unchanged.
        if (location != null && !isMockLocation(context, location)) {
            LATITUDE = location.getLatitude();
            LONGITUDE = location.getLongitude();

            Prefs.with(context).save("obvalin_latitude", Double.doubleToRawLongBits(LATITUDE));
            Prefs.with(context).save("obvalin_longitude", Double.doubleToRawLongBits(LONGITUDE));
        }
    }

    //Good location reference is saved when good location callback is triggered.
    public static void saveGoodLocation(Context context,Location location){
        if (location!=null){
            Prefs.with(context).save("good_latitude", Double.doubleToRawLongBits(location.getLatitude()));
            Prefs.with(context).save("good_longitude", Double.doubleToRawLongBits(location.getLongitude()));
        }
    }

    public static Location getLastGoodLocation(Context context){
        // Reads the good-location keys, not the ones saveLocation writes; with nothing saved it
        // returns a location at 0.0, 0.0 rather than null.
        double latitude = Double.longBitsToDouble(Prefs.with(context).getLong("good_latitude",0));
        double longitude = Double.longBitsToDouble(Prefs.with(context).getLong("good_longitude",0));
        Location location = new Location("LAST_LOCATION");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    public static boolean isMockLocation(Context context, Location location) {

        // Outside a release build the check is skipped and every fix counts as real.
        if (Config.isRelease()) {
            try {
                // From API 23 the fix's own mock flag decides; on older versions any value of the
                // mock-location setting other than "0" marks every fix as mock. Any exception here
                // falls through to false.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    return location.isFromMockProvider();
                } else
                    return !Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION).equals("0");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    private static boolean isProviderEnabled(Context context,String provider){
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try{
            // A query that throws is treated as a disabled provider.
            return locationManager.isProviderEnabled(provider);
        }catch (Exception e){
            return false;
        }
    }

    public static boolean isGPSEnabled(Context context) {
        return isProviderEnabled(context,LocationManager.GPS_PROVIDER);
    }

    public static boolean isNetworkEnabled(Context context) {
        return isProviderEnabled(context,LocationManager.NETWORK_PROVIDER);
    }

    public static Location getLastLocation(Context context) {
        // Reads the same stored pair as init, so this matches what saveLocation last persisted.
        double latitude = Double.longBitsToDouble(Prefs.with(context).getLong("obvalin_latitude", 0));
        double longitude = Double.longBitsToDouble(Prefs.with(context).getLong("obvalin_longitude", 0));
        Location location = new Location("LAST_LOCATION");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    private static Location toLocation(double latitude, double longitude) {
        Location location = new Location("Location");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    public static Location toLocation(LatLng latLng) {
        // A null LatLng maps to a location at 0, 0 instead of null.
        if (latLng == null)
            return toLocation(0, 0);
        else
            return toLocation(latLng.latitude, latLng.longitude);
    }

    public static LatLng getLastLatLng(Context context) {
        double latitude = Double.longBitsToDouble(Prefs.with(context).getLong("obvalin_latitude", 0));
        double longitude = Double.longBitsToDouble(Prefs.with(context).getLong("obvalin_longitude", 0));

        return new LatLng(latitude, longitude);
    }
}
