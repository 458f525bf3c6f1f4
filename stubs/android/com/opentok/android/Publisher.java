/* Stand-in for the OpenTok (Vonage Video) SDK Publisher (com.opentok.android): the SDK and the camera are not available here; cycleCamera switches which camera would be used. */
package com.opentok.android;

import android.content.Context;

public class Publisher extends PublisherKit {

    private int cameraIndex;
    private final int cameraCount;

    private Publisher(Context context) {
        super(context);
        int cameras = 2;
        try {
            android.hardware.camera2.CameraManager manager =
                    (android.hardware.camera2.CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            if (manager != null && manager.getCameraIdList().length > 0) {
                cameras = manager.getCameraIdList().length;
            }
        } catch (Exception ignored) {
        }
        cameraCount = cameras;
    }

    /** Switches to the next camera (front/back). */
    public void cycleCamera() {
        cameraIndex = (cameraIndex + 1) % cameraCount;
    }

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Publisher build() {
            return new Publisher(context);
        }
    }
}
