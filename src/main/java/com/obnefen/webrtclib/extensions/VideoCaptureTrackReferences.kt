/*
 * Pairs a track with its capture references; release disposes the track first.
 */
package com.obnefen.webrtclib.extensions

import org.webrtc.VideoTrack

data class VideoCaptureTrackReferences(
  val videoSource: VideoCaptureSourceReferences,
  val videoTrack: VideoTrack
) {
  fun release() {
    videoTrack.dispose()
    videoSource.release()
  }
}
