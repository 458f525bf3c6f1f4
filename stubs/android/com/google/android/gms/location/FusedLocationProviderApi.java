/* Stand-in for Google Play services FusedLocationProviderApi (com.google.android.gms.location): Google Play services is absent here. */
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;

public interface FusedLocationProviderApi {

    /** Extra under which a delivered Intent carries the single newest Location. */
    String KEY_LOCATION_CHANGED = "com.google.android.location.LOCATION";

    void requestLocationUpdates(GoogleApiClient client, LocationRequest request, PendingIntent callbackIntent);

    void removeLocationUpdates(GoogleApiClient client, PendingIntent callbackIntent);
}
