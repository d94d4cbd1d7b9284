/*
 * Contract for a capturer bound to one camera that starts at its best or a given format, stops,
 * disposes, and reports its camera and best format.
 */
package com.obnefen.webrtclib.video

import com.obnefen.webrtclib.extensions.CameraEnumerationResult
import org.webrtc.CameraEnumerationAndroid.CaptureFormat

interface OptimalCameraVideoCapturer {
    fun startCaptureMostOptimalFormat()
    fun startCaptureToFormat(format: CaptureFormat)
    fun stopCapture()
    fun dispose()
    fun getCameraContext(): CameraEnumerationResult
    fun getActiveCamera(): CameraEnumerationResult
    fun mostOptimalVideoFormatOrDefault(): CaptureFormat
}
