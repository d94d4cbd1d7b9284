/*
 * Builds a camera-fed video track shown on a renderer. The camera is captured into a VideoSource
 * using the EGL context and the renderer's Android context, and a track made from that source is
 * attached to the renderer. Capture references and track are returned together so one release
 * frees both.
 */
package com.obnefen.webrtclib.extensions

import org.webrtc.EglBase
import org.webrtc.PeerConnectionFactory
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

fun PeerConnectionFactory.setupVideoTrackFor(
  source: CameraEnumerationResult,
  destination: SurfaceViewRenderer,
  forContext: EglBase,
  videoId: String
): VideoCaptureTrackReferences {
  val capturingReferences = source.captureToVideoSource(
    factory = this,
    eglBase = forContext.eglBaseContext,
    context = destination.context
  )
  val videoTrack = createVideoTrackFor(
    videoId = videoId,
    source = capturingReferences.source,
    destination = destination
  )
  return VideoCaptureTrackReferences(
    capturingReferences,
    videoTrack
  )
}

fun PeerConnectionFactory.createVideoTrackFor(
  videoId: String,
  source: VideoSource,
  destination: SurfaceViewRenderer
): VideoTrack {
  val videoTrack = createVideoTrack(videoId, source).apply {
    setupToSurfaceView(destination)
  }
  return videoTrack
}
