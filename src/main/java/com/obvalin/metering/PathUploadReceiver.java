package com.obvalin.metering;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.obvalin.activities.TaskDetailsActivity;
import com.obvalin.activities.TaxiActivity;
import com.obvalin.appdata.Codes;
import com.obvalin.appdata.Dependencies;
import com.obvalin.database.RealmOperations;
import com.obvalin.location.LocationUtils;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.utility.Log;
import com.obvalin.utility.Prefs;
import com.obvalin.utility.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Uploads the driver's location and the recorded path segments (DatabaseMM) to the server with
 * update_fleet_location. MeteringService's repeating alarm (action MeteringService.UPLOAD_PATH)
 * starts an upload, and so does every newly recorded segment.
 * <p>
 * A task screen (TaxiActivity, TaskDetailsActivity) uploads before it changes a task's status:
 * after a successful upload the offline data is synced and the screen continues with
 * performChangeTaskStatus(isPositive, reason, ...); when the upload fails the screen is told the
 * location is unavailable (last argument true), so the driver can proceed without it or retry.
 * <p>
 * Preferences: "hit_in_progress" (true while an upload runs; another request meanwhile is skipped,
 * unless the upload started more than a minute ago and never finished), "hit_started_at" and
 * "last_location_updated" (time in ms of the last successful upload).
 */
public class PathUploadReceiver extends BroadcastReceiver {

    private static final String TAG = PathUploadReceiver.class.getSimpleName();
    private static final String HIT_IN_PROGRESS = "hit_in_progress";
    private static final String LAST_LOCATION_UPDATED = "last_location_updated";
    private static final String HIT_STARTED_AT = "hit_started_at";
    /** An upload still marked as running after this long was cut off (e.g. the process died). */
    private static final long HIT_STALE_AFTER_MS = 60 * 1000;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && MeteringService.UPLOAD_PATH.equals(intent.getAction())) {
            retrievePaths(context, false, null);
        }
    }

    /**
     * @return the time in ms of the last successful location upload, 0 when there was none
     */
    public static long getLastLocationUpdated(Context context) {
        return Prefs.with(context).getLong(LAST_LOCATION_UPDATED, 0);
    }

    /**
     * Uploads the pending path segments with the last known location. When the context is a task
     * screen, the status change it is waiting for continues afterwards (see the class comment);
     * isPositive and reason are only passed on to it.
     */
    public static void retrievePaths(final Context context, final boolean isPositive, final String reason) {
        if (Prefs.with(context).getBoolean(HIT_IN_PROGRESS, false)
                && System.currentTimeMillis() - Prefs.with(context).getLong(HIT_STARTED_AT, 0) < HIT_STALE_AFTER_MS) {
            Log.e(TAG, "retrievePaths: upload already in progress");
            return;
        }

        final DatabaseMM databaseMM = DatabaseMM.getInstance(context);
        final List<DatabaseMM.PathItem> pathItems;
        final JSONArray locations = new JSONArray();
        try {
            pathItems = databaseMM.getPathItemsToUpload();
            for (DatabaseMM.PathItem item : pathItems) {
                JSONObject point = new JSONObject();
                point.put("lat", item.destinationLatitude);
                point.put("lng", item.destinationLongitude);
                point.put("tm_stmp", item.time);
                point.put("d", item.distance);
                point.put("acc", item.accuracy);
                point.put("spd", item.speed);
                point.put("alt", item.altitude);
                point.put("bearing", item.bearing);
                point.put("mock", item.mock);
                point.put("gps", item.gps);
                point.put("net", item.internet);
                point.put("bat_lvl", item.battery);
                locations.put(point);
            }
        } catch (Exception e) {
            e.printStackTrace();
            onUploadFinished(context, false, isPositive, reason);
            return;
        }

        Location lastLocation = LocationUtils.getLastLocation(context);
        CommonParams params = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(context))
                .add("fleet_id", Dependencies.getFleetId(context))
                .add("lat", lastLocation.getLatitude())
                .add("lng", lastLocation.getLongitude())
                .add("battery_level", Utils.getBatteryLevel(context))
                .add("location", locations)
                .build();

        Prefs.with(context).save(HIT_IN_PROGRESS, true);
        Prefs.with(context).save(HIT_STARTED_AT, System.currentTimeMillis());
        try {
            RestClient.getApiInterface(context).updateFleetLocation(Dependencies.getStringLocale(context), params.getMap())
                    .enqueue(new Callback<CommonResponse>() {
                        @Override
                        public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                            CommonResponse body = response.body();
                            boolean uploaded = response.isSuccessful() && body != null
                                    && Codes.StatusCode.get(body.getStatus()) == Codes.StatusCode.ACTION_COMPLETE;
                            if (uploaded) {
                                databaseMM.markPathItemsUploaded(pathItems);
                                Prefs.with(context).save(LAST_LOCATION_UPDATED, System.currentTimeMillis());
                            } else {
                                Log.e(TAG, "update_fleet_location refused: " + (body != null ? body.getMessage() : response.code()));
                            }
                            onUploadFinished(context, uploaded, isPositive, reason);
                        }

                        @Override
                        public void onFailure(Call<CommonResponse> call, Throwable t) {
                            Log.e(TAG, "update_fleet_location failed: " + t);
                            onUploadFinished(context, false, isPositive, reason);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            onUploadFinished(context, false, isPositive, reason);
        }
    }

    private static void onUploadFinished(Context context, boolean uploaded, boolean isPositive, String reason) {
        Prefs.with(context).save(HIT_IN_PROGRESS, false);
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            return;
        }
        Activity activity = (Activity) context;
        if (uploaded) {
            RealmOperations.syncPendingTask(activity, isPositive, reason);
        } else if (activity instanceof TaxiActivity) {
            ((TaxiActivity) activity).performChangeTaskStatus(isPositive, reason, true);
        } else if (activity instanceof TaskDetailsActivity) {
            ((TaskDetailsActivity) activity).performChangeTaskStatus(isPositive, reason, true);
        }
    }
}
