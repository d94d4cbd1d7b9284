// Stand-in for org.webrtc.CameraVideoCapturer (stream-webrtc-android).
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
    /**
     * Empty here, whereas the library's handler declares camera event callbacks.
     */
    interface CameraEventsHandler {
    }

    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    void switchCamera(CameraSwitchHandler switchEventsHandler);

    void switchCamera(CameraSwitchHandler switchEventsHandler, String cameraName);
}
