package com.obvalin.metering.datastructure;

import com.google.android.gms.maps.model.LatLng;

/**
 * One counted path segment: its two ends and its length in metres. Two pairs are equal when both
 * ends match, so the same segment is never counted twice.
 */
public class LatLngPair {

    private final LatLng source;
    private final LatLng destination;
    private final double distance;

    public LatLngPair(LatLng source, LatLng destination, double distance) {
        this.source = source;
        this.destination = destination;
        this.distance = distance;
    }

    public double getDistance() {
        return distance;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof LatLngPair)) return false;
        LatLngPair pair = (LatLngPair) other;
        return source.equals(pair.source) && destination.equals(pair.destination);
    }

    @Override
    public int hashCode() {
        return 31 * source.hashCode() + destination.hashCode();
    }
}
