/*
 * Checks for and requests camera and microphone permission for video calls through one shared
 * instance, and reports the outcome to a registered callback. requestPermission stores the message
 * to show on denial. The activity must then pass its permission result to
 * onRequestPermissionResult. That method calls onPermissionGranted, or it shows an alert whose
 * action then calls onPermissionDenied.
 */
package com.obvalin.utility.opentok;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.obvalin.dialog.AlertDialog;

public final class OpenTokPermission {
    private static final int REQUEST_PERMISSION_CODE_VIDEO_CALL = 72;
    private final String[] perms = {android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO};
    /**
     * Created on first use without synchronization; setPermissionCallback writes through this
     * field, so getInstance must be called before it.
     */
    private static OpenTokPermission singleton;
    private String permissionMessage;
    /**
     * Holds one callback; setting another replaces the previous one.
     */
    private OpenTokPermissionCallback callback;

    private OpenTokPermission() {
    }

    public static OpenTokPermission getInstance() {
        if (singleton == null) {
            singleton = new OpenTokPermission();
        }
        return singleton;
    }

    public OpenTokPermission setPermissionCallback(OpenTokPermissionCallback callback) {
        singleton.callback = callback;
        return singleton;
    }

    /**
     * Both permissions must be granted; if either one is missing, the result is false.
     */
    public boolean hasPermissions(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, perms[0]) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(activity, perms[1]) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks once for both permissions when either is missing: a second request while the first is
     * open would come back at once as interrupted.
     */
    public void requestPermission(Activity activity, String deniedMessage) {
        permissionMessage = deniedMessage;
        if (!hasPermissions(activity)) {
            ActivityCompat.requestPermissions(activity, perms, REQUEST_PERMISSION_CODE_VIDEO_CALL);
        }
    }

    /**
     * Results for any other request code are ignored.
     */
    public void onRequestPermissionResult(final Activity activity, final int requestCode, String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_CODE_VIDEO_CALL: {
                // An empty grantResults array, as when the request is interrupted, counts as denied.
                boolean granted = grantResults.length > 0;
                // Every returned entry must be granted; for example, results {GRANTED, DENIED}
                // leave granted false.
                for (int i = 0; i < permissions.length && grantResults.length > 0; i++) {
                    granted &= (grantResults[i] == PackageManager.PERMISSION_GRANTED);
                }
                if (granted) {
                    if (callback != null) {
                        callback.onPermissionGranted();
                    }
                } else {
                    //permission denied!
                    new AlertDialog.Builder(activity).message(permissionMessage).listener(new AlertDialog.Listener() {
                        @Override
                        public void performPostAlertAction(int purpose, Bundle backpack) {
                            if (callback != null) {
                                callback.onPermissionDenied(requestCode, perms);
                            }
                        }
                    }).build().show();
                }
                return;
            }
        }
    }
}
