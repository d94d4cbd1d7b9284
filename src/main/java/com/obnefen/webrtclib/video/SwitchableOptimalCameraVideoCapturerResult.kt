/*
 * Pairs a front and a back capturer and switches between them on one live WebRTC capturer. The
 * capturer chosen at construction keeps capturing throughout. switchCamera flips the facing flag,
 * asks that live capturer to move to the other camera's id, and applies the other camera's best
 * format. Capture start, stop and the camera context go to the starting capturer, while
 * getActiveCamera and the start-time format choice follow the current facing.
 */
package com.obnefen.webrtclib.video

import com.obnefen.webrtclib.extensions.CameraEnumerationResult
import com.obnefen.webrtclib.extensions.changeFormatTo
import org.webrtc.CameraEnumerationAndroid.CaptureFormat
import org.webrtc.CameraVideoCapturer

open class SwitchableOptimalCameraVideoCapturerResult(
    private val bestFrontFacing: OptimalCameraVideoCapturer,
    private val bestBacking: OptimalCameraVideoCapturer,
    startsWithFrontFacing: Boolean = true
) : SwitchableOptimalCameraVideoCapturer {

    /**
     * Tracks the selected camera. It is flipped before a switch completes and restored if the
     * switch fails.
     */
    private var isFrontFacing: Boolean = startsWithFrontFacing
    /**
     * Never reassigned, so it stays the starting camera after any number of switches.
     */
    private val cameraContext = getFrontOrBack(startsWithFrontFacing)

    override fun startCaptureMostOptimalFormat() {
        // Takes the selected camera's best format but starts the live capturer.
        startCaptureToFormat(getCurrentSelectedCamera().mostOptimalVideoFormatOrDefault())
    }

    override fun startCaptureToFormat(format: CaptureFormat) {
        cameraContext.startCaptureToFormat(format)
    }

    override fun stopCapture() {
        cameraContext.stopCapture()
    }

    override fun dispose() {
        // Disposes both wrappers, whichever one is live.
        bestBacking.dispose()
        bestFrontFacing.dispose()
    }

    override fun switchCamera(switchHandler: OnCameraSwitched) {
        // Flipping first makes getCurrentSelectedCamera return the switch target.
        isFrontFacing = !isFrontFacing
        val currentSelectedCamera = getCurrentSelectedCamera()
        switchCameraTo(
            currentSelectedCamera,
            switchHandler
        )
        // Issued right after the switch request, not from its callback.
        updateCaptureFormatTo(currentSelectedCamera)
    }

    private fun switchCameraTo(next: OptimalCameraVideoCapturer, switchHandler: OnCameraSwitched) {
        val adapter = CameraSwitchHandlerToOnCameraSwitchedAdapter(
            switchHandler,
            next.getCameraContext()
        )
        getCameraContext().cameraVideoCapturer.switchCamera(
            object : CameraVideoCapturer.CameraSwitchHandler {
                override fun onCameraSwitchDone(isFrontCamera: Boolean) {
                    adapter.onCameraSwitchDone(isFrontCamera)
                }

                override fun onCameraSwitchError(errorDescription: String) {
                    // Example: when switching from front to back, next is bestBacking, so the flag
                    // returns to true (front). A failed switch to front sets it back to false.
                    isFrontFacing = next === bestBacking
                    adapter.onCameraSwitchError(errorDescription)
                }
            },
            next.getCameraContext().id
        )
    }

    override fun getCameraContext(): CameraEnumerationResult {
        return cameraContext.getCameraContext()
    }

    override fun getActiveCamera(): CameraEnumerationResult {
        return getCurrentSelectedCamera().getActiveCamera()
    }

    override fun mostOptimalVideoFormatOrDefault(): CaptureFormat {
        return cameraContext.mostOptimalVideoFormatOrDefault()
    }

    /**
     * Applies the given camera's best format to the live capturer.
     */
    private fun updateCaptureFormatTo(optimalCameraVideoCapturer: OptimalCameraVideoCapturer) {
        getCameraContext().changeFormatTo(optimalCameraVideoCapturer.mostOptimalVideoFormatOrDefault())
    }

    override val isCurrentlyFrontFacing: Boolean
        get() = isFrontFacing

    private fun getCurrentSelectedCamera(): OptimalCameraVideoCapturer {
        return getFrontOrBack(isFrontFacing)
    }

    private fun getFrontOrBack(shouldUseFront: Boolean): OptimalCameraVideoCapturer {
        return if (!shouldUseFront) {
            bestBacking
        } else {
            bestFrontFacing
        }
    }
}
