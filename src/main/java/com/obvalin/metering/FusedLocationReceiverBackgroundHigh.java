package com.obvalin.metering;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationResult;
import com.obvalin.utility.Log;

/**
 * Receives the high-accuracy fixes that FusedLocationFetcherBackgroundHigh asks for (through its
 * PendingIntent) and hands each one to the distance calculator.
 */
public class FusedLocationReceiverBackgroundHigh extends BroadcastReceiver {

    private static final String TAG = FusedLocationReceiverBackgroundHigh.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Location location = null;
        if (LocationResult.hasResult(intent)) {
            LocationResult result = LocationResult.extractResult(intent);
            if (result != null) {
                location = result.getLastLocation();
            }
        } else if (intent != null && intent.hasExtra(FusedLocationProviderApi.KEY_LOCATION_CHANGED)) {
            location = intent.getParcelableExtra(FusedLocationProviderApi.KEY_LOCATION_CHANGED);
        }
        if (location == null) {
            return;
        }
        Log.e(TAG, "onReceive: " + location.getLatitude() + "," + location.getLongitude());
        // After a process restart the listener is gone until the calculator is built again.
        if (GpsDistanceCalculator.gpsLocationUpdate == null) {
            MeteringService.gpsInstance(context);
        }
        if (GpsDistanceCalculator.gpsLocationUpdate != null) {
            GpsDistanceCalculator.gpsLocationUpdate.onGPSLocationChanged(location);
        }
    }
}
