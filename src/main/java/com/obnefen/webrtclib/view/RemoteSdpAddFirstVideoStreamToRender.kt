/*
 * Receives remote SDP connector callbacks and shows the first video track of each added stream in
 * one SurfaceViewRenderer. Failures go to the given handler on Dispatchers.Default, and stream
 * setup hops to Dispatchers.Main to set up the renderer.
 */
package com.obnefen.webrtclib.view

import com.obnefen.webrtclib.extensions.setupForVideoStream
import com.obnefen.webrtclib.extensions.setupToSurfaceView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.webrtc.EglBase
import org.webrtc.MediaStream
import org.webrtc.SurfaceViewRenderer

class RemoteSdpAddFirstVideoStreamToRender(
        val renderer: SurfaceViewRenderer,
        private val scope: CoroutineScope,
        val eglBase: EglBase,
        private val failedRemoteSdp: (Throwable) -> Unit
) : RemoteSdpConnectorCallbacks {
    override fun onFailedRemoteSdp(error: Throwable) {
        scope.launch(Dispatchers.Default) {
            failedRemoteSdp(error)
        }
    }

    override fun onAddedStream(stream: MediaStream) {
        super.onAddedStream(stream)
        scope.launch(Dispatchers.Default) {
            setupVideoFor(stream)
        }
    }

    private fun CoroutineScope.setupVideoFor(stream: MediaStream): Job = launch(Dispatchers.Main) {
        //Video
        val track = stream.videoTracks.firstOrNull() ?: return@launch
        val eglBaseContext = eglBase.eglBaseContext
        renderer.setupForVideoStream(eglBaseContext, false)
        track.setupToSurfaceView(renderer)
    }
}
