/*
 * Switches camera facing, passing a new updater for the given renderer to switchCamera and
 * returning that same updater to the caller.
 */
package com.obnefen.webrtclib.extensions

import com.obnefen.webrtclib.video.SwitchableOptimalCameraVideoCapturer
import com.obnefen.webrtclib.view.SurfaceUpdaterOnCameraSwitched
import org.webrtc.SurfaceViewRenderer

fun SwitchableOptimalCameraVideoCapturer.switchCameraFacingVia(
    surface: SurfaceViewRenderer,
): SurfaceUpdaterOnCameraSwitched {
  val surfaceUpdater = SurfaceUpdaterOnCameraSwitched(surface)
  switchCamera(surfaceUpdater)
  return surfaceUpdater
}
