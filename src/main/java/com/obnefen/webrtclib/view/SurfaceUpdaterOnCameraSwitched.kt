/*
 * Keeps a renderer's mirroring in step with the camera: a successful switch applies the camera's
 * shouldMirrorStream flag, and a failure changes nothing.
 */
package com.obnefen.webrtclib.view

import com.obnefen.webrtclib.extensions.CameraEnumerationResult
import com.obnefen.webrtclib.video.OnCameraSwitched

import org.webrtc.SurfaceViewRenderer

class SurfaceUpdaterOnCameraSwitched(val surface: SurfaceViewRenderer) : OnCameraSwitched {
    override fun onSuccess(forCamera: CameraEnumerationResult) {
        surface.setMirror(forCamera.shouldMirrorStream)
    }

    override fun onFailed(message: String) {}
}
