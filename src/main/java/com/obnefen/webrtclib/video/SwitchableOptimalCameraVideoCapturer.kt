/*
 * Adds camera switching and a current-facing flag to an optimal capturer.
 */
package com.obnefen.webrtclib.video

interface SwitchableOptimalCameraVideoCapturer: OptimalCameraVideoCapturer {
    fun switchCamera(switchHandler: OnCameraSwitched)
    val isCurrentlyFrontFacing: Boolean
}
