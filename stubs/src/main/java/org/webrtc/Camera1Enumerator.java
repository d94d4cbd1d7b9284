// Stand-in for org.webrtc.Camera1Enumerator (stream-webrtc-android): one "front" and one "back" camera, no hardware.
package org.webrtc;

import java.util.Arrays;
import java.util.List;

public class Camera1Enumerator implements CameraEnumerator {
    static final List<String> NAMES = Arrays.asList("front", "back");

    public Camera1Enumerator(boolean captureToTexture) {
    }

    public String[] getDeviceNames() {
        return NAMES.toArray(new String[0]);
    }

    public boolean isFrontFacing(String deviceName) {
        return "front".equals(deviceName);
    }

    public boolean isBackFacing(String deviceName) {
        return "back".equals(deviceName);
    }

    public List<CameraEnumerationAndroid.CaptureFormat> getSupportedFormats(String deviceName) {
        // Frame rates are in thousandths of a frame per second, as the library reports them.
        return Arrays.asList(
                new CameraEnumerationAndroid.CaptureFormat(1280, 720, 15000, 30000),
                new CameraEnumerationAndroid.CaptureFormat(640, 480, 15000, 30000));
    }

    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new CameraCapturer(deviceName);
    }
}
