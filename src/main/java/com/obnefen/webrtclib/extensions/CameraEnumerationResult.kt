package com.obnefen.webrtclib.extensions

import com.obnefen.webrtclib.video.NullCameraVideoCapturer
import org.webrtc.CameraEnumerationAndroid
import org.webrtc.CameraVideoCapturer

/**
 * A camera found by enumeration together with its capturer and supported formats.
 */
data class CameraEnumerationResult(
        val id: String,
        val cameraVideoCapturer: CameraVideoCapturer,
        val supportedFormats: List<CameraEnumerationAndroid.CaptureFormat>,
        val shouldMirrorStream: Boolean
) {
    /**
     * The empty instance has a blank id and no formats, so mostOptimalVideoFormatOrDefault always
     * falls back to 1280x720@30 for it.
     */
    companion object {

        /**
         * Empty instance.
         */
        val empty = CameraEnumerationResult(
                "",
                NullCameraVideoCapturer,
                listOf(),
                false
        )
    }
}
