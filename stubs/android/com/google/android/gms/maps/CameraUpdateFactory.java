/* Stand-in for Google Maps CameraUpdateFactory (com.google.android.gms.maps): Google Play services is not available here; the camera arithmetic uses the Web Mercator projection the library uses. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;
    private static final double TILE_DP = 256.0;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition cameraPosition) {
        return new CameraUpdate(new CameraUpdate.Rule() {
            @Override
            public CameraPosition apply(CameraPosition current, int w, int h, float density) {
                return new CameraPosition(cameraPosition.target, clampZoom(cameraPosition.zoom),
                        cameraPosition.tilt, cameraPosition.bearing);
            }
        });
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate(new CameraUpdate.Rule() {
            @Override
            public CameraPosition apply(CameraPosition current, int w, int h, float density) {
                return new CameraPosition(latLng, current.zoom, current.tilt, current.bearing);
            }
        });
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate(new CameraUpdate.Rule() {
            @Override
            public CameraPosition apply(CameraPosition current, int w, int h, float density) {
                return new CameraPosition(latLng, clampZoom(zoom), current.tilt, current.bearing);
            }
        });
    }

    /**
     * Centres the bounds and picks the largest zoom at which they fit inside the map less the
     * padding on every side; tilt and bearing go back to 0.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate(new CameraUpdate.Rule() {
            @Override
            public CameraPosition apply(CameraPosition current, int w, int h, float density) {
                double worldPx = TILE_DP * density;
                double west = lngToX(bounds.southwest.longitude, worldPx);
                double east = lngToX(bounds.northeast.longitude, worldPx);
                if (east < west) east += worldPx;
                double north = latToY(bounds.northeast.latitude, worldPx);
                double south = latToY(bounds.southwest.latitude, worldPx);
                double spanX = east - west;
                double spanY = south - north;
                double availW = Math.max(1, w - 2 * padding);
                double availH = Math.max(1, h - 2 * padding);
                double zoom = MAX_ZOOM;
                if (spanX > 0) zoom = Math.min(zoom, log2(availW / spanX));
                if (spanY > 0) zoom = Math.min(zoom, log2(availH / spanY));
                LatLng centre = new LatLng(yToLat((north + south) / 2, worldPx), xToLng((west + east) / 2, worldPx));
                return new CameraPosition(centre, clampZoom((float) zoom), 0f, 0f);
            }
        });
    }

    /**
     * Moves the camera centre by the given screen pixels (positive x right, positive y down).
     */
    public static CameraUpdate scrollBy(final float xPixel, final float yPixel) {
        return new CameraUpdate(new CameraUpdate.Rule() {
            @Override
            public CameraPosition apply(CameraPosition current, int w, int h, float density) {
                double worldPx = TILE_DP * density * Math.pow(2, current.zoom);
                double bearing = Math.toRadians(current.bearing);
                double dx = xPixel * Math.cos(bearing) - yPixel * Math.sin(bearing);
                double dy = xPixel * Math.sin(bearing) + yPixel * Math.cos(bearing);
                double x = lngToX(current.target.longitude, worldPx) + dx;
                double y = latToY(current.target.latitude, worldPx) + dy;
                y = Math.max(0, Math.min(worldPx, y));
                LatLng target = new LatLng(yToLat(y, worldPx), xToLng(x, worldPx));
                return new CameraPosition(target, current.zoom, current.tilt, current.bearing);
            }
        });
    }

    static float clampZoom(float zoom) {
        // This stub fixes the zoom range at 2 to 21. On a real map the limits come from
        // getMinZoomLevel and getMaxZoomLevel, which vary with the map type and location.
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    private static double lngToX(double lng, double worldPx) {
        return (lng + 180.0) / 360.0 * worldPx;
    }

    private static double xToLng(double x, double worldPx) {
        return x / worldPx * 360.0 - 180.0;
    }

    private static double latToY(double lat, double worldPx) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, lat))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldPx;
    }

    private static double yToLat(double y, double worldPx) {
        double n = Math.PI - 2 * Math.PI * y / worldPx;
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }
}
