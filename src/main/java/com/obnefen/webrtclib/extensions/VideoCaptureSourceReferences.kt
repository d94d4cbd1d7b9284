/*
 * Holds a video source with its texture helper; release disposes the source, then the helper.
 */
package com.obnefen.webrtclib.extensions

import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource

data class VideoCaptureSourceReferences(
  val source: VideoSource,
  val surfaceTextureHelper: SurfaceTextureHelper
) {
  fun release() {
    source.dispose()
    surfaceTextureHelper.dispose()
  }
}
