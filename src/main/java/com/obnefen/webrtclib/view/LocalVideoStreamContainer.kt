/*
 * Builds one local camera video stream and renders it onto SurfaceViewRenderer surfaces, owning
 * the EGL context, camera capturer and peer connection factory. All three are created lazily on
 * first use. Each renderTo call queues cleanup actions that release() later runs, and pause and
 * resume only stop and restart camera capture.
 */
package com.obnefen.webrtclib.view

import android.content.Context
import com.obnefen.webrtclib.extensions.invokeEachCleared
import com.obnefen.webrtclib.extensions.setupForVideoStream
import com.obnefen.webrtclib.extensions.setupVideoTrackFor
import com.obnefen.webrtclib.extensions.switchCameraFacingVia
import com.obnefen.webrtclib.peerConnectionFactory.SinglePeerConnectionFactoryWrapper
import com.obnefen.webrtclib.video.SafeCameraVideoCapturer
import com.obnefen.webrtclib.video.SwitchableOptimalCameraVideoCapturer
import org.webrtc.EglBase
import org.webrtc.SurfaceViewRenderer

/**
 * A simple container responsible for creating local video streams and
 * it handles the full lifecycle of rendering to a video stream,
 * from its creation to its disposal.
 */
class LocalVideoStreamContainer(
    context: Context,
    private val videoId: String = "localStreamId",
    eglConfig: EglBase.ConfigBuilder = EglBase.ConfigBuilder()
) {
    companion object {
        /**
         * Passed as onAudioError to the factory, so every audio error message is discarded.
         */
        val ignoreAudioErrors: (String) -> Unit = {}
    }

    private val appContext = context.applicationContext

    /**
     * Shared by the factory and by every rendered surface, so release() frees it last.
     */
    private val eglBase: EglBase by lazy { EglBase.create(null, eglConfig.createConfigAttributes()) }

    private val videoCapturer: SwitchableOptimalCameraVideoCapturer by lazy {
        SafeCameraVideoCapturer(appContext, true)
    }

    private val connectionFactory: SinglePeerConnectionFactoryWrapper by lazy {
        SinglePeerConnectionFactoryWrapper(
            eglBase = eglBase.eglBaseContext,
            context = appContext,
            onAudioError = ignoreAudioErrors
        )
    }

    /**
     * Filled by renderTo and emptied by release(). Each render adds two actions, so rendering to
     * two surfaces queues four.
     */
    private val connectionReleaseActions = mutableListOf<() -> Unit>()


    /**
     * Because the fields are lazy, calling this before any render still creates the capturer,
     * factory and EGL context, only to dispose them. The EGL context is freed last because the
     * track references and surfaces were set up with it.
     */
    fun release() {
        videoCapturer.dispose()
        connectionReleaseActions.invokeEachCleared()
        connectionFactory.dispose()
        eglBase.release()
    }

    fun pauseAudioVideo() {
        videoCapturer.stopCapture()
    }

    fun resumeAudioVideo() {
        videoCapturer.startCaptureMostOptimalFormat()
    }

    fun renderTo(surface: SurfaceViewRenderer) {
        val renderContext = eglBase.eglBaseContext
        // Mirroring is fixed from the camera active at this moment.
        surface.setupForVideoStream(eglBase = renderContext, shouldMirrorStream = videoCapturer.getActiveCamera().shouldMirrorStream)

        val references = with(connectionFactory) {
            factory.setupVideoTrackFor(
                source = videoCapturer.getCameraContext(),
                destination = surface,
                forContext = eglBase,
                videoId = videoId
            )
        }

        connectionReleaseActions += { references.release() } // We explicitly tell Kotlin to create a lambda out of `release`
        connectionReleaseActions += { surface.release() } // We explicitly tell Kotlin to create a lambda out of `release`
    }

    fun switchCamera(surface: SurfaceViewRenderer) {
        videoCapturer.switchCameraFacingVia(surface)
    }

     fun isCameraFrontFacing(): Boolean {
        return videoCapturer.isCurrentlyFrontFacing
    }
}
