/*
 * Enables this video track and attaches the given SurfaceViewRenderer as a sink for its frames.
 */
package com.obnefen.webrtclib.extensions

import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

internal fun VideoTrack.setupToSurfaceView(
    surfaceViewRenderer: SurfaceViewRenderer
) {
    setEnabled(true)
    addSink(surfaceViewRenderer)
}
