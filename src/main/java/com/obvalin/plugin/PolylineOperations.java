package com.obvalin.plugin;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Encoded polyline support (the format used by the Directions API for route overviews).
 */
public class PolylineOperations {

    private PolylineOperations() {
    }

    /**
     * Decodes an encoded polyline string into its points. Returns an empty list for a null or
     * empty string; a truncated string yields the points decoded before the break.
     */
    public static List<LatLng> decode(String encoded) {
        List<LatLng> points = new ArrayList<>();
        if (encoded == null) {
            return points;
        }
        int index = 0;
        int length = encoded.length();
        int lat = 0;
        int lng = 0;

        while (index < length) {
            int[] latResult = decodeValue(encoded, index);
            if (latResult == null) {
                break;
            }
            index = latResult[1];
            int[] lngResult = decodeValue(encoded, index);
            if (lngResult == null) {
                break;
            }
            index = lngResult[1];

            lat += latResult[0];
            lng += lngResult[0];
            points.add(new LatLng(lat / 1E5, lng / 1E5));
        }
        return points;
    }

    /**
     * Reads one signed value starting at index; returns {value, nextIndex}, or null when the
     * string ends inside the value.
     */
    private static int[] decodeValue(String encoded, int index) {
        int result = 0;
        int shift = 0;
        int b;
        do {
            if (index >= encoded.length()) {
                return null;
            }
            b = encoded.charAt(index++) - 63;
            result |= (b & 0x1f) << shift;
            shift += 5;
        } while (b >= 0x20);
        int value = ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);
        return new int[]{value, index};
    }
}
