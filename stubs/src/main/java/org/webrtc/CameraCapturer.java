// Stand-in for the camera capturer behind org.webrtc's enumerators (stream-webrtc-android): keeps camera name and capturing state, opens no camera.
package org.webrtc;

import android.content.Context;

class CameraCapturer implements CameraVideoCapturer {
    private String cameraName;
    private boolean capturing;

    CameraCapturer(String cameraName) {
        this.cameraName = cameraName;
    }

    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
    }

    public void startCapture(int width, int height, int framerate) {
        capturing = true;
    }

    public void stopCapture() {
        capturing = false;
    }

    public void changeCaptureFormat(int width, int height, int framerate) {
        capturing = true;
    }

    public void dispose() {
        capturing = false;
    }

    public boolean isScreencast() {
        return false;
    }

    public void switchCamera(CameraSwitchHandler switchEventsHandler) {
        switchCamera(switchEventsHandler, "front".equals(cameraName) ? "back" : "front");
    }

    /**
     * The handler is called at once on the caller's thread, while the library switches on its
     * camera thread and reports once the new camera session opens.
     */
    public void switchCamera(CameraSwitchHandler switchEventsHandler, String name) {
        String error = !capturing ? "Camera is not running."
                : !Camera1Enumerator.NAMES.contains(name) ? "Unknown camera: " + name : null;
        if (error == null) {
            cameraName = name;
        }
        if (switchEventsHandler == null) {
            return;
        }
        if (error == null) {
            switchEventsHandler.onCameraSwitchDone("front".equals(name));
        } else {
            switchEventsHandler.onCameraSwitchError(error);
        }
    }
}
