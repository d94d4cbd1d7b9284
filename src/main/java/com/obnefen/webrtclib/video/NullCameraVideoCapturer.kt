/*
 * Lets code hold a CameraVideoCapturer when there is no camera. Switch requests never reach their
 * handler, capture never starts, and it reports that it is not a screencast.
 */
package com.obnefen.webrtclib.video

import android.content.Context
import org.webrtc.CameraVideoCapturer
import org.webrtc.CapturerObserver
import org.webrtc.SurfaceTextureHelper

/** Capturer that does nothing. */
object NullCameraVideoCapturer : CameraVideoCapturer {
    /**
     * The handler is never invoked, so a caller waiting for a switch result gets none.
     */
    override fun switchCamera(switchEventsHandler: CameraVideoCapturer.CameraSwitchHandler?) {
    }

    override fun switchCamera(switchEventsHandler: CameraVideoCapturer.CameraSwitchHandler?, cameraName: String?) {
    }

    override fun startCapture(width: Int, height: Int, framerate: Int) {
    }

    override fun isScreencast(): Boolean {
        return false
    }

    /**
     * The observer is not kept, so no frames are ever delivered.
     */
    override fun initialize(surfaceTextureHelper: SurfaceTextureHelper?, applicationContext: Context?, capturerObserver: CapturerObserver?) {
    }

    override fun changeCaptureFormat(width: Int, height: Int, framerate: Int) {
    }

    override fun stopCapture() {
    }

    override fun dispose() {
    }

}
