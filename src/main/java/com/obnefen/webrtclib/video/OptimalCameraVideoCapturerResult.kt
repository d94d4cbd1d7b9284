/*
 * Wraps one CameraEnumerationResult as an OptimalCameraVideoCapturer. Starting capture goes
 * through extension functions on that result, while stop and dispose go straight to its
 * cameraVideoCapturer. Both camera queries return the same wrapped result.
 */
package com.obnefen.webrtclib.video

import com.obnefen.webrtclib.extensions.CameraEnumerationResult
import com.obnefen.webrtclib.extensions.mostOptimalVideoFormatOrDefault
import com.obnefen.webrtclib.extensions.startCaptureToFormat
import org.webrtc.CameraEnumerationAndroid.CaptureFormat

class OptimalCameraVideoCapturerResult(private val cameraEnumerationResult: CameraEnumerationResult) : OptimalCameraVideoCapturer {
    override fun startCaptureMostOptimalFormat() {
        // The best format comes from the extension, and capture then starts through
        // startCaptureToFormat so both start paths take one route.
        startCaptureToFormat(cameraEnumerationResult.mostOptimalVideoFormatOrDefault())
    }

    override fun startCaptureToFormat(format: CaptureFormat) {
        cameraEnumerationResult.startCaptureToFormat(format)
    }

    override fun stopCapture() {
        cameraEnumerationResult.cameraVideoCapturer.stopCapture()
    }

    override fun dispose() {
        cameraEnumerationResult.cameraVideoCapturer.dispose()
    }

    override fun mostOptimalVideoFormatOrDefault(): CaptureFormat {
        return cameraEnumerationResult.mostOptimalVideoFormatOrDefault()
    }

    /**
     * Here the active camera and the camera context are the same object, unlike in the switchable
     * capturer, where they can differ.
     */
    override fun getActiveCamera(): CameraEnumerationResult {
        return cameraEnumerationResult
    }

    override fun getCameraContext(): CameraEnumerationResult {
        return cameraEnumerationResult
    }
}
