package com.obvalin.utility.opentok;

/**
 * Told by OpenTokPermission how the camera and microphone permission request ended.
 */
public interface OpenTokPermissionCallback {

    void onPermissionGranted();

    /**
     * Called once the user has dismissed the denial message; by default nothing more happens.
     *
     * @param requestCode the request code of the permission request
     * @param permissions the permissions that were asked for
     */
    default void onPermissionDenied(int requestCode, String[] permissions) {
    }
}
