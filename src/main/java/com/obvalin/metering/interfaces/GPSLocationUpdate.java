package com.obvalin.metering.interfaces;

import android.content.Context;
import android.location.Location;

/**
 * Receives the fixes of the background location fetcher for the distance calculator.
 */
public interface GPSLocationUpdate {

    void onGPSLocationChanged(Location location);

    /**
     * Restarts the location fetchers, e.g. after the location settings changed.
     */
    void refreshLocationFetchers(Context context);
}
