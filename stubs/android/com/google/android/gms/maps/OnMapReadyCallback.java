/* Stand-in for Google Maps OnMapReadyCallback (com.google.android.gms.maps): Google Play services is not available here. */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
