package com.obvalin.mapfiles;

import android.app.Activity;

import com.google.android.gms.maps.GoogleMap;

/**
 * Follows a map's state for a screen that lets the user pick a point by dragging the map:
 * <ul>
 * <li>{@link #onMapTouched()} when a finger goes down on the map,</li>
 * <li>{@link #onMapReleased()} when it is lifted,</li>
 * <li>{@link #onMapUnsettled()} when the camera starts moving after it had settled,</li>
 * <li>{@link #onMapSettled()} when the camera has stopped and no finger is on the map (also after
 * a touch that did not move the camera, and after camera moves made in code).</li>
 * </ul>
 * Creating it takes over the map's camera move-started and idle listeners and the fragment's
 * touch listener. Nothing is reported once the activity is finishing.
 */
public abstract class MapStateListener {

    private final Activity activity;
    private boolean mapTouched;
    private boolean mapSettled;
    private boolean cameraMoving;

    public MapStateListener(GoogleMap map, TouchableMapFragment touchableMapFragment, Activity activity) {
        this.activity = activity;
        map.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int reason) {
                cameraMoving = true;
                unsettleMap();
            }
        });
        map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                cameraMoving = false;
                // While a finger is still down the map is not settled yet; the release settles it.
                if (!mapTouched) {
                    settleMap();
                }
            }
        });
        touchableMapFragment.setTouchListener(new TouchableMapFragment.OnTouchListener() {
            @Override
            public void onTouch() {
                touchMap();
            }

            @Override
            public void onRelease() {
                releaseMap();
            }
        });
    }

    private void touchMap() {
        if (mapTouched || activity.isFinishing()) {
            return;
        }
        mapTouched = true;
        onMapTouched();
    }

    private void releaseMap() {
        if (!mapTouched || activity.isFinishing()) {
            return;
        }
        mapTouched = false;
        onMapReleased();
        // A camera still moving (a fling) settles when it goes idle.
        if (!cameraMoving) {
            settleMap();
        }
    }

    private void unsettleMap() {
        if (!mapSettled || activity.isFinishing()) {
            return;
        }
        mapSettled = false;
        onMapUnsettled();
    }

    private void settleMap() {
        if (activity.isFinishing()) {
            return;
        }
        mapSettled = true;
        onMapSettled();
    }

    public abstract void onMapTouched();

    public abstract void onMapReleased();

    public abstract void onMapUnsettled();

    public abstract void onMapSettled();
}
