package com.obvalin.metering.utils;

import android.content.Context;
import android.location.Location;
import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Config;
import com.obvalin.model.FleetInfo;
import com.obvalin.plugin.PolylineOperations;
import com.obvalin.utility.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.Locale;

/**
 * Distances between points and the Google web API calls (directions URL, reverse geocoding). The
 * web API base URL is the Config.getGoogleApiUrl setting and the key is the fleet's Google key.
 */
public class MapUtils {

    private static final String TAG = MapUtils.class.getSimpleName();
    private static final double METRES_PER_KM = 1000.0;
    private static final double METRES_PER_MILE = 1609.344;

    private MapUtils() {
    }

    /**
     * Great-circle distance in metres; 0 when either point is missing.
     */
    public static double distanceInMeters(LatLng source, LatLng destination) {
        if (source == null || destination == null) {
            return 0;
        }
        float[] results = new float[1];
        Location.distanceBetween(source.latitude, source.longitude, destination.latitude, destination.longitude, results);
        return results[0];
    }

    /**
     * Distance in metres between two fixes; 0 when either fix is missing.
     */
    public static double distanceInMeters(Location source, Location destination) {
        if (source == null || destination == null) {
            return 0;
        }
        return source.distanceTo(destination);
    }

    public static double distanceInKM(LatLng source, LatLng destination) {
        return distanceInMeters(source, destination) / METRES_PER_KM;
    }

    public static double distanceInMiles(LatLng source, LatLng destination) {
        return distanceInMeters(source, destination) / METRES_PER_MILE;
    }

    /**
     * Decodes an encoded polyline (a route's overview_polyline.points) into its points.
     */
    public static List<LatLng> decodeDirectionsPolyline(String encoded) {
        return PolylineOperations.decode(encoded);
    }

    /**
     * The Directions API (JSON) request for a driving route from source to destination.
     */
    public static String makeDirectionUrl(Context context, LatLng source, LatLng destination) {
        return Uri.parse(Config.getGoogleApiUrl(context)).buildUpon()
                .appendEncodedPath("maps/api/directions/json")
                .appendQueryParameter("origin", formatLatLng(source))
                .appendQueryParameter("destination", formatLatLng(destination))
                .appendQueryParameter("mode", "driving")
                .appendQueryParameter("key", getGoogleKey())
                .build().toString();
    }

    /**
     * Reverse-geocodes a point with the Geocoding API. Blocking: call it off the main thread.
     *
     * @return the formatted address of the first result, or "" when there is none or the request
     * fails
     */
    public static String getGAPIAddress(Context context, LatLng latLng) {
        if (latLng == null) {
            return "";
        }
        String url = Uri.parse(Config.getGoogleApiUrl(context)).buildUpon()
                .appendEncodedPath("maps/api/geocode/json")
                .appendQueryParameter("latlng", formatLatLng(latLng))
                .appendQueryParameter("language", Locale.getDefault().getLanguage())
                .appendQueryParameter("key", getGoogleKey())
                .build().toString();
        String response = new HttpRequester().getJSONFromUrl(url);
        if (response == null) {
            return "";
        }
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (!"OK".equalsIgnoreCase(jsonObject.optString("status"))) {
                Log.e(TAG, "Geocoding status: " + jsonObject.optString("status"));
                return "";
            }
            JSONArray results = jsonObject.getJSONArray("results");
            if (results.length() == 0) {
                return "";
            }
            return results.getJSONObject(0).optString("formatted_address", "");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    private static String formatLatLng(LatLng latLng) {
        return latLng.latitude + "," + latLng.longitude;
    }

    private static String getGoogleKey() {
        FleetInfo fleetInfo = AppManager.getInstance().getFleetInfo();
        if (fleetInfo == null || fleetInfo.getMap() == null || fleetInfo.getMap().getGoogleKey() == null) {
            return "";
        }
        return fleetInfo.getMap().getGoogleKey();
    }
}
