/*
 * Forwards WebRTC camera switch callbacks to OnCameraSwitched, reporting the camera given at
 * construction rather than the facing flag WebRTC passes.
 */
package com.obnefen.webrtclib.video

import com.obnefen.webrtclib.extensions.CameraEnumerationResult
import org.webrtc.CameraVideoCapturer

class CameraSwitchHandlerToOnCameraSwitchedAdapter(
    val toAdaptTo: OnCameraSwitched,
    val forCamera: CameraEnumerationResult
) : CameraVideoCapturer.CameraSwitchHandler {

    override fun onCameraSwitchDone(isFrontCamera: Boolean) {
        toAdaptTo.onSuccess(forCamera)
    }

    override fun onCameraSwitchError(errorDescription: String?) {
        // A null error description becomes an empty string.
        toAdaptTo.onFailed(errorDescription ?: "")
    }
}
