package com.obnefen.webrtclib.view

import android.content.Context
import com.obnefen.webrtclib.android.SimpleAndroidLifecycleListener
import com.obnefen.webrtclib.util.RecreatableAbleValue
import org.webrtc.EglBase
import org.webrtc.SurfaceViewRenderer

/**
 * A resuable container that handles creating and releasing resources related
 * to a single video stream when some lifecycle event happen.
 *
 * This is useful when the application level goes into the background, the stream
 * is stopped and when the application level comes back in the foreground, the stream
 * is resumed. This is useful because it is not sensible to keep streaming video/audio
 * while the user is not using the application.
 */
class LocalVideoStreamLifecycleContainer(
    context: Context,
    val localVideoId: String = "localStreamId",
    eglConfig: EglBase.ConfigBuilder = EglBase.ConfigBuilder()
) : SimpleAndroidLifecycleListener {

    /**
     * Every container is built with the same context, id and EGL config.
     */
    private val currentVideoStreamContainer = RecreatableAbleValue {
        LocalVideoStreamContainer(context, localVideoId, eglConfig)
    }

    override fun onCreate() {
        // Each onCreate gives a fresh container, so later calls go to the new one.
        currentVideoStreamContainer.recreate()
    }

    override fun onDestroy() {
        // The old container is released before recreation is allowed, so its camera and EGL
        // resources are freed before any replacement.
        currentVideoStreamContainer.value.release()
        currentVideoStreamContainer.allowRecreation()
    }

    override fun onPause() {
        // Pausing stops capture only; resources are held until onDestroy.
        currentVideoStreamContainer.value.pauseAudioVideo()
    }

    override fun onResume() {
        currentVideoStreamContainer.value.resumeAudioVideo()
    }

    fun renderLocalVideoTo(surface: SurfaceViewRenderer) {
        currentVideoStreamContainer.value.renderTo(surface)
    }

    fun switchCamera(surface: SurfaceViewRenderer) {
        currentVideoStreamContainer.value.switchCamera(surface)
    }

    fun isCameraFrontFacing(): Boolean {
        return currentVideoStreamContainer.value.isCameraFrontFacing()
    }
}
