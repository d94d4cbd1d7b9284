/*
 * Forwards every call to a single RemoteCallStreamContainer built with the default video id and
 * EGL config, exposing the same call lifecycle under a few renamed methods. The same call order
 * applies: render local video before setupIce, and call release last.
 */
package com.obnefen.webrtclib.view

import android.content.Context

import kotlinx.coroutines.CoroutineScope

import org.webrtc.SurfaceViewRenderer

class RemoteCallWithLocalStreamContainer(

    context: Context,
    onAudioError: (String) -> Unit

) {

    private val remoteContainer = RemoteCallStreamContainer(
        context = context,
        onAudioError = onAudioError
    )

    fun renderLocalVideoTo(surface: SurfaceViewRenderer) {
        remoteContainer.renderLocalVideoTo(surface)
    }

    /**
     * Delegates to switchCameraFacing, which hands surface to the capturer's camera-switching
     * helper.
     */
    fun switchLocalVideoFeedFacing(surface: SurfaceViewRenderer) {
        remoteContainer.switchCameraFacing(surface)
    }

    fun isLocalCameraFrontFacing() = remoteContainer.isLocalCameraFacingFront()

    fun disableLocalCamera() {
        remoteContainer.disableLocalCamera()
    }

    fun enableLocalCamera() {
        remoteContainer.enableLocalCamera()
    }

    fun isLocalCameraEnabled() = remoteContainer.isLocalCameraEnabled()

    fun release() {
        remoteContainer.release()
    }

    fun pauseAudioVideo() {
        remoteContainer.pauseAudioVideo()
    }

    fun resumeAudioVideo() {
        remoteContainer.resumeAudioVideo()
    }

    fun CoroutineScope.setupIce(
        remoteSdpConnector: RemoteSdpConnector,
        onFailedRemoteSdp: (Throwable) -> Unit,
        remoteRender: SurfaceViewRenderer
    ) {
        // run makes remoteContainer the dispatch receiver while the caller's CoroutineScope
        // remains the extension receiver, which the member extension setupIce requires.
        remoteContainer.run {
            setupIce(
                remoteSdpConnector = remoteSdpConnector,
                onFailedRemoteSdp = onFailedRemoteSdp,
                remoteRender = remoteRender
            )
        }
    }

    // -- Audible
    fun toggleMute() {
        remoteContainer.toggleMute()
    }

    /**
     * Also returns true before setupIce has created an audio track.
     */
    fun isMuted(): Boolean {
        return remoteContainer.isMuted()
    }

    fun isAudible(): Boolean {
        return remoteContainer.isAudible()
    }
}
