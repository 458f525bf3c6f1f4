/* Stand-in for Google Maps BitmapDescriptor (com.google.android.gms.maps.model): Google Play services is not available here; nothing is drawn, so this only remembers which image was asked for. */
package com.google.android.gms.maps.model;

/**
 * Names the image of a marker: a drawable/mipmap resource id.
 */
public final class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BitmapDescriptor && ((BitmapDescriptor) o).resourceId == resourceId;
    }

    @Override
    public int hashCode() {
        return resourceId;
    }
}
