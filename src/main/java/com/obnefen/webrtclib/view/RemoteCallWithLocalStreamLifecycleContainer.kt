/*
 * Forwards Android lifecycle events and call controls to one RemoteCallWithLocalStreamContainer
 * held in a RecreatableAbleValue. onCreate builds the container, onPause and onResume pause and
 * resume its audio and video, and onDestroy releases it. Every other method reads the current
 * value and delegates to it.
 */
package com.obnefen.webrtclib.view

import android.content.Context
import com.obnefen.webrtclib.android.SimpleAndroidLifecycleListener
import com.obnefen.webrtclib.util.RecreatableAbleValue
import kotlinx.coroutines.CoroutineScope
import org.webrtc.SurfaceViewRenderer

/**
 * Lifecycle aware call container.
 */
class RemoteCallWithLocalStreamLifecycleContainer(
        context: Context,
        onAudioError: (String) -> Unit = ignoreAudioErrors) : SimpleAndroidLifecycleListener {

    companion object {
        /**
         * Default error handler, which drops every audio error message.
         */
        val ignoreAudioErrors: (String) -> Unit = {}
    }

    /**
     * The factory lambda captures the constructor's context and onAudioError, so each container it
     * builds uses the same pair.
     */
    private val currentVideoStreamContainer = RecreatableAbleValue {
        RemoteCallWithLocalStreamContainer(context, onAudioError)
    }

    override fun onCreate() {
        currentVideoStreamContainer.recreate()
    }

    override fun onDestroy() {
        // Release comes before allowRecreation, so the container is released while it is still the
        // current value.
        currentVideoStreamContainer.value.release()
        currentVideoStreamContainer.allowRecreation()
    }

    override fun onPause() {
        currentVideoStreamContainer.value.pauseAudioVideo()
    }

    override fun onResume() {
        currentVideoStreamContainer.value.resumeAudioVideo()
    }

    fun renderLocalVideoTo(surface: SurfaceViewRenderer) {
        currentVideoStreamContainer.value.renderLocalVideoTo(surface)
    }

    fun switchLocalVideoFeedFacing(localRenderer: SurfaceViewRenderer) {
        currentVideoStreamContainer.value.switchLocalVideoFeedFacing(localRenderer)
    }


    fun disableLocalCamera() {
        currentVideoStreamContainer.value.disableLocalCamera()
    }

    fun enableLocalCamera() {
        currentVideoStreamContainer.value.enableLocalCamera()

    }

    fun isLocalCameraEnabled() = currentVideoStreamContainer.value.isLocalCameraEnabled()

    fun isLocalCameraFrontFacing() = currentVideoStreamContainer.value.isLocalCameraFrontFacing()

    fun toggleMute() = currentVideoStreamContainer.value.toggleMute()
    fun isMuted() = currentVideoStreamContainer.value.isMuted()
    fun isAudible() = currentVideoStreamContainer.value.isAudible()

    fun CoroutineScope.setupIce(remoteSdpConnector: RemoteSdpConnector,
                                onFailedRemoteSdp: (Throwable) -> Unit,
                                remoteRender: SurfaceViewRenderer

    ) {
        with(currentVideoStreamContainer.value) {
            // Inside with, the container is the implicit receiver, so this@setupIce passes the
            // outer CoroutineScope explicitly as the extension receiver while the container
            // dispatches its own setupIce.
            this@setupIce.setupIce(remoteSdpConnector, onFailedRemoteSdp, remoteRender)
        }

    }


}
