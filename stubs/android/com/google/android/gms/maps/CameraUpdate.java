/* Stand-in for Google Maps CameraUpdate (com.google.android.gms.maps): Google Play services is not available here; an update is a rule that turns the current camera into the next one. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * A camera move made by CameraUpdateFactory and applied by GoogleMap.moveCamera/animateCamera.
 */
public final class CameraUpdate {

    interface Rule {
        /**
         * @param current   camera before the move
         * @param widthPx   map width in pixels
         * @param heightPx  map height in pixels
         * @param density   pixels per dp (the world is 256 dp wide at zoom 0)
         */
        CameraPosition apply(CameraPosition current, int widthPx, int heightPx, float density);
    }

    private final Rule rule;

    CameraUpdate(Rule rule) {
        this.rule = rule;
    }

    CameraPosition apply(CameraPosition current, int widthPx, int heightPx, float density) {
        return rule.apply(current, widthPx, heightPx, density);
    }
}
