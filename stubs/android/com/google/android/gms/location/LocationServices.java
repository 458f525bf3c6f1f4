/* Stand-in for Google Play services LocationServices (com.google.android.gms.location): Google Play services is absent here, so the fused location API hands on to android.location.LocationManager: updates are taken from the GPS provider (or the network provider when GPS is missing) and delivered through the caller's PendingIntent, carrying a LocationResult and KEY_LOCATION_CHANGED as the library does. */
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class LocationServices {

    public static final Api<Void> API = new Api<>("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedApi();

    private LocationServices() {
    }

    private static final class FusedApi implements FusedLocationProviderApi {

        /** One platform listener per PendingIntent; PendingIntents for the same target are equal. */
        private final Map<PendingIntent, LocationListener> listeners = new HashMap<>();

        @SuppressLint("MissingPermission")
        @Override
        public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                        final PendingIntent callbackIntent) {
            if (client == null || !client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
            final Context context = client.getContext();
            final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            removeLocationUpdates(client, callbackIntent);
            // Unlike the fused provider, which combines sources, this stub reads one platform
            // provider: GPS when the device lists it, otherwise network.
            String provider = manager.getAllProviders().contains(LocationManager.GPS_PROVIDER)
                    ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
            LocationListener listener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    Intent fill = new Intent();
                    LocationResult.create(Collections.singletonList(location)).writeTo(fill);
                    fill.putExtra(KEY_LOCATION_CHANGED, location);
                    try {
                        callbackIntent.send(context, 0, fill);
                    } catch (PendingIntent.CanceledException e) {
                        synchronized (FusedApi.this) {
                            LocationListener stale = listeners.remove(callbackIntent);
                            if (stale != null) {
                                manager.removeUpdates(stale);
                            }
                        }
                    }
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            listeners.put(callbackIntent, listener);
            // This stub ignores the request's interval and priority. The fastest interval becomes
            // the platform's minimum time between fixes, with no minimum distance.
            manager.requestLocationUpdates(provider, Math.max(0, request.getFastestInterval()), 0f,
                    listener, Looper.getMainLooper());
        }

        @Override
        public synchronized void removeLocationUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
            LocationListener listener = listeners.remove(callbackIntent);
            if (listener != null) {
                LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
                manager.removeUpdates(listener);
            }
        }
    }
}
