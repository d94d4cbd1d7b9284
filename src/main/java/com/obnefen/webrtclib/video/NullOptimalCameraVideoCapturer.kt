/*
 * Switchable capturer used when no camera exists. Capture calls do nothing, camera queries return
 * CameraEnumerationResult.empty, and the best format is all zero.
 */
package com.obnefen.webrtclib.video

import com.obnefen.webrtclib.extensions.CameraEnumerationResult
import org.webrtc.CameraEnumerationAndroid.CaptureFormat

object NullOptimalCameraVideoCapturer : SwitchableOptimalCameraVideoCapturer {
    /**
     * Reports back-facing even after switchCamera.
     */
    override val isCurrentlyFrontFacing: Boolean
        get() = false

    override fun startCaptureMostOptimalFormat() {
    }

    override fun startCaptureToFormat(format: CaptureFormat) {
    }

    override fun stopCapture() {
    }

    override fun dispose() {
    }

    override fun getActiveCamera(): CameraEnumerationResult = CameraEnumerationResult.empty

    override fun getCameraContext(): CameraEnumerationResult {
        return CameraEnumerationResult.empty
    }

    override fun mostOptimalVideoFormatOrDefault() = defaultMissingFormat

    /**
     * Reports success immediately with the empty result, so callers see a switch that changed
     * nothing.
     */
    override fun switchCamera(switchHandler: OnCameraSwitched) {
        switchHandler.onSuccess(CameraEnumerationResult.empty)
    }
}

/**
 * Zero width, height and frame-rate range.
 */
private val defaultMissingFormat = CaptureFormat(0, 0, 0, 0)
