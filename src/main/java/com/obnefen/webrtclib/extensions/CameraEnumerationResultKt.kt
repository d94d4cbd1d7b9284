@file:JvmName("CameraEnumerationResultKt")

package com.obnefen.webrtclib.extensions

import android.content.Context
import org.webrtc.CameraEnumerationAndroid
import org.webrtc.EglBase
import org.webrtc.PeerConnectionFactory

/**
 * The default format. Frame rates are in thousandths of a frame per second, like the enumerated
 * formats.
 */
private val defaultHDFormat = CameraEnumerationAndroid.CaptureFormat(1280, 720, 0, 30000)

/**
 * Builds a video source for this camera and returns it together with the result of captureFrom, so
 * the caller holds both.
 */
fun CameraEnumerationResult.captureToVideoSource(factory: PeerConnectionFactory, eglBase: EglBase.Context, context: Context): VideoCaptureSourceReferences {
    // The screencast flag comes from the capturer itself. The !! throws NullPointerException if
    // the factory returns no source.
    val videoSource = factory.createVideoSource(this.cameraVideoCapturer.isScreencast)!!
    // captureFrom is called on the new source, and its result is paired with that source in the
    // returned references.
    return VideoCaptureSourceReferences(videoSource, videoSource.captureFrom(this, eglBase, context))
}

/**
 * Starts camera capture with the most optimal software format (based on estimation with [mostOptimalVideoFormatOrDefault]).
 */
fun CameraEnumerationResult.startCaptureMostOptimal() = startCaptureToFormat(mostOptimalVideoFormatOrDefault())

/**
 * Starts camera capture with the supplied format.
 *
 * @param format The format.
 */
fun CameraEnumerationResult.startCaptureToFormat(format: CameraEnumerationAndroid.CaptureFormat): Unit = this.cameraVideoCapturer.startCapture(format)

/**
 * Change camera capture format while camera is already running.
 *
 * @param format The format.
 * @receiver Te camera enumeration result.
 */
fun CameraEnumerationResult.changeFormatTo(format: CameraEnumerationAndroid.CaptureFormat): Unit = this.cameraVideoCapturer.changeFormatTo(format)

/**
 * Simple estimations of the most optimal camera format or the default (1280x720@30fps).
 *
 * @param optionalEstimationFunction The function estimating the quality of a format.
 */
fun CameraEnumerationResult.mostOptimalVideoFormatOrDefault(optionalEstimationFunction: (CameraEnumerationAndroid.CaptureFormat) -> Long
= CameraEnumerationAndroid.CaptureFormat::estimateCameraQuality): CameraEnumerationAndroid.CaptureFormat =
        supportedFormats.maxByOrNull(optionalEstimationFunction)
                ?: defaultHDFormat


/**
 * Simple estimations of a captureFormat by height*width*framerate.
 *
 * @return The quality factor as a long.
 */
fun CameraEnumerationAndroid.CaptureFormat.estimateCameraQuality(): Long = this.height.toLong() * this.width * this.framerate.max
