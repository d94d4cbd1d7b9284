/*
 * Creates a SurfaceTextureHelper on a thread named CaptureThread and binds the camera's capturer
 * to this source's observer. It then starts capture and returns the helper for later disposal.
 */
package com.obnefen.webrtclib.extensions

import android.content.Context
import org.webrtc.EglBase
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource

fun VideoSource.captureFrom(
  camera: CameraEnumerationResult,
  eglBase: EglBase.Context,
  context: Context
): SurfaceTextureHelper {
  return SurfaceTextureHelper.create("CaptureThread", eglBase)
    .also {
      // The capturer is initialized before capture starts.
      camera.cameraVideoCapturer.initialize(
        it,
        context,
        capturerObserver
      )
      camera.startCaptureMostOptimal()
    }
}
