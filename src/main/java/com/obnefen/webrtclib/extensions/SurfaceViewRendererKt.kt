/*
 * Prepares a renderer with the shared EGL context, optional mirroring, aspect-fit scaling,
 * media-overlay Z order and hardware scaling.
 */
package com.obnefen.webrtclib.extensions

import org.webrtc.EglBase
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer

fun SurfaceViewRenderer.setupForVideoStream(
  eglBase: EglBase.Context,
  shouldMirrorStream: Boolean
) {
  init(eglBase, null)
  setMirror(shouldMirrorStream)
  setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
  setZOrderMediaOverlay(true)
  setEnableHardwareScaler(true)
}
