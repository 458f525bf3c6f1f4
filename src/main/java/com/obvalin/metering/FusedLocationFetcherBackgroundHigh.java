/*
 * Drives high-accuracy background fused-location updates, delivered as broadcasts to
 * FusedLocationReceiverBackgroundHigh rather than to a callback. connect tears down any earlier
 * client, then builds and connects a new GoogleApiClient only when Play services are available and
 * the GPS or network provider is on. Once connected, onConnected registers a request built from
 * the interval given at construction, using a PendingIntent kept in a field so destroy can remove
 * the same updates later. Suspension or connection failure triggers a full destroy and reconnect.
 */
package com.obvalin.metering;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.obvalin.utility.Log;

class FusedLocationFetcherBackgroundHigh implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener{

    private static final int LOCATION_PI_ID = 6981;
    private static final String TAG = FusedLocationFetcherBackgroundHigh.class.getSimpleName();
    private Context context;
    private GoogleApiClient googleApiClient;
    private LocationRequest locationRequest;
    private PendingIntent locationIntent;
    /**
     * Milliseconds between updates as passed to LocationRequest; the fastest interval is half of
     * it.
     */
    private long requestInterval = 0;

    public FusedLocationFetcherBackgroundHigh(Context context, long requestInterval) {
        this.context = context;
        this.requestInterval = requestInterval;
        Log.e(TAG, "FusedLocationFetcherBackgroundHigh: requestInterval = "+requestInterval);
    }

    public boolean isConnected(){
        Log.e(TAG,"isConnected");
        if (googleApiClient!=null){
            return googleApiClient.isConnected();
        }
        return false;
    }

    private boolean isLocationEnabled(Context context){
        Log.e(TAG,"isLocationEnabled");
        try {
            ContentResolver contentResolver = context.getContentResolver();
            // Either provider being on is enough; an exception counts as location disabled.
            boolean gps = Settings.Secure.isLocationProviderEnabled(contentResolver, LocationManager.GPS_PROVIDER);
            boolean network = Settings.Secure.isLocationProviderEnabled(contentResolver, LocationManager.NETWORK_PROVIDER);
            return gps || network;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    public void connect(){
        Log.e(TAG,"connect");
        // Clearing first keeps at most one client registered when connect is called repeatedly,
        // including from the failure callbacks.
        destroy();
        // If either check fails no client is built, so isConnected stays false and no updates
        // arrive until connect is called again.
        if( GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS && isLocationEnabled(context)){
            buildGoogleApiClient(context);
        }
    }

    public void destroy(){
        Log.e(TAG,"destroy");
        try {
            if(googleApiClient != null) {
                // Updates are removed and the PendingIntent cancelled only on a connected client;
                // a client still connecting is just disconnected, since its request is only
                // registered once onConnected runs.
                if (googleApiClient.isConnected()) {
                    LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, locationIntent);
                    locationIntent.cancel();
                    googleApiClient.disconnect();
                } else if (googleApiClient.isConnecting()) {
                    googleApiClient.disconnect();
                }
            }
        }catch (Exception e){
            Log.e("e", "=" + e.toString());
        }
    }

    private void createLocationRequest(long requestInterval) {
        Log.e(TAG,"createLocationRequest");
        locationRequest = new LocationRequest();
        locationRequest.setInterval(requestInterval);
        // Lets fixes arrive up to twice as often as the set interval; for 10000 ms the fastest
        // interval is 5000 ms.
        locationRequest.setFastestInterval(requestInterval/2);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    private synchronized void buildGoogleApiClient(Context context) {
        Log.e(TAG,"buildGoogleApiClient");
        googleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        googleApiClient.connect();
    }

    private void startLocationUpdates(long requestInterval) {
        Log.e(TAG,"startLocationUpdates");

        createLocationRequest(requestInterval);

        Intent intent = new Intent(context, FusedLocationReceiverBackgroundHigh.class);
        // The fixed request code and same intent give the same broadcast PendingIntent on each
        // reconnect, with FLAG_UPDATE_CURRENT refreshing its extras.
        locationIntent = PendingIntent.getBroadcast(context, LOCATION_PI_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Without at least one of fine or coarse location permission the request is skipped
        // silently, although the PendingIntent was already created above.
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // The request is sent only on a live connection; this runs from onConnected, which follows
        // a successful connect.
        if (googleApiClient != null && googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, locationIntent);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.e(TAG, "onConnected");
        startLocationUpdates(requestInterval);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.e(TAG, "onConnectionSuspended");
        destroy();
        // connect destroys again before rebuilding, so the client from the suspended or failed
        // session is discarded and a new one is built.
        connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e(TAG, "onConnectionFailed");
        destroy();
        connect();
    }
}
