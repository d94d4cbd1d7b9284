/*
 * Detects the null capturer and starts or changes capture from a CaptureFormat's size and maximum
 * frame rate.
 */
package com.obnefen.webrtclib.extensions

import com.obnefen.webrtclib.video.NullOptimalCameraVideoCapturer
import com.obnefen.webrtclib.video.OptimalCameraVideoCapturer
import org.webrtc.CameraEnumerationAndroid
import org.webrtc.VideoCapturer

val OptimalCameraVideoCapturer.isNullCapturer
  get() = this is NullOptimalCameraVideoCapturer

fun VideoCapturer.startCapture(format: CameraEnumerationAndroid.CaptureFormat) {
  startCapture(
    format.width,
    format.height,
    format.framerate.max / 1000,
  )
}

fun VideoCapturer.changeFormatTo(format: CameraEnumerationAndroid.CaptureFormat) {
  changeCaptureFormat(
    format.width,
    format.height,
    format.framerate.max / 1000
  )
}
