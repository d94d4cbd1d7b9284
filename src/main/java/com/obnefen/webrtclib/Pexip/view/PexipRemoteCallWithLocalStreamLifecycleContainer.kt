/*
 * Wraps a local-media call container in Android lifecycle callbacks and adds a Pexip conference
 * connection on top. Most media controls pass straight through to the wrapped container. connect
 * starts the conference on a background dispatcher and, only when that start succeeds, stores a
 * disconnect action and sets up ICE in a scope owned by this object. tryDisconnect later runs that
 * stored action, and onDestroy cancels the owned scope before calling allowRecreation on its
 * holder.
 */
package com.obnefen.webrtclib.pexip.view

import android.content.Context

import com.obnefen.webrtclib.android.SimpleAndroidLifecycleListener
import com.obnefen.webrtclib.pexip.PexipApiInterface
import com.obnefen.webrtclib.pexip.extensions.BackgroundScope
import com.obnefen.webrtclib.pexip.viewModels.Conference
import com.obnefen.webrtclib.util.RecreatableAbleValue
import com.obnefen.webrtclib.view.RemoteCallWithLocalStreamLifecycleContainer

import csense.kotlin.patterns.Expected
import csense.kotlin.patterns.isSuccess
import csense.kotlin.patterns.success

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel

import org.webrtc.SurfaceViewRenderer

class PexipRemoteCallWithLocalStreamLifecycleContainer(
        context: Context,
        private val displayName: String,
        private val pexipUrl: String,
        private val allowNetworkLogging: Boolean,
        private val participantsConsumer: (UInt) -> Unit,
) : SimpleAndroidLifecycleListener {
    private val internalScope = RecreatableAbleValue {
        BackgroundScope()
    }
    private val remoteCall = RemoteCallWithLocalStreamLifecycleContainer(context)

    override fun onCreate() {
        remoteCall.onCreate()
    }

    override fun onResume() {
        remoteCall.onResume()
    }

    override fun onPause() {
        remoteCall.onPause()
    }

    override fun onDestroy() {
        // Cancels the scope that was handed to setupIce before the wrapped container is destroyed.
        internalScope.value.cancel()
        internalScope.allowRecreation()
        remoteCall.onDestroy()
    }

    fun renderLocalVideoTo(localRenderer: SurfaceViewRenderer) {
        remoteCall.renderLocalVideoTo(localRenderer)
    }

    fun toggleMute() {
        remoteCall.toggleMute()
    }
    val isMuted get() = remoteCall.isMuted()
    val isAudible get() = remoteCall.isAudible()

    fun disableLocalCamera() {
        remoteCall.disableLocalCamera()
    }

    fun enableLocalCamera() {
        remoteCall.enableLocalCamera()
    }

    val isLocalCameraEnabled get() = remoteCall.isLocalCameraEnabled()

    fun toggleLocalCameraEnabled() {
        // The when over a Boolean covers both cases, so each call switches the camera to the
        // opposite of its current state.
        return when (isLocalCameraEnabled) {
            true -> disableLocalCamera()
            false -> enableLocalCamera()
        }
    }

    val isLocalCameraFrontFacing get() = remoteCall.isLocalCameraFrontFacing()

    fun switchLocalVideoFeedFacing(localRenderer: SurfaceViewRenderer) {
        remoteCall.switchLocalVideoFeedFacing(localRenderer)
    }

    fun CoroutineScope.connect(
            conference: Conference,
            remoteRenderView: SurfaceViewRenderer,
            onSdpConnected: () -> Unit,
            onSdpFailed: (Throwable) -> Unit
    ): Deferred<Expected<Unit, Throwable>>{

        // A new API interface and observer are built for each connect. If the start fails, its
        // Expected is returned unchanged and no disconnect action is stored, so a later
        // tryDisconnect succeeds at once.
        return async(Dispatchers.Default) {
            val pai = PexipApiInterface(conference, pexipUrl, allowNetworkLogging, participantsConsumer = participantsConsumer)
            val remoteObserver = PexipToRemoteSdpConnectionObserver(pai, onSdpConnected)
            val pexipStarted = with(pai) { startVideoConsultationWaitingForCreation(displayName) }.await()
            if (pexipStarted.isSuccess()) {
                onConnected(remoteRenderView, remoteObserver, onSdpFailed)
            }
            pexipStarted
        }
    }

    /**
     * Set only after a successful start. It holds the stop-video call and clears itself when
     * invoked, so a second tryDisconnect finds null and does nothing.
     */
    internal var disconnectAction: ((CoroutineScope)->Deferred<Expected<Unit, Throwable>>)? = null

    internal fun onConnected(
            remoteRenderView: SurfaceViewRenderer,
            remoteObserver: PexipToRemoteSdpConnectionObserver,
            onSdpFailed: (Throwable) -> Unit
    ) {
        // The clearing in also runs as soon as stopVideo returns its Deferred, not when the stop
        // finishes.
        disconnectAction = {
            with(remoteObserver) { it.stopVideo() }.also {
                disconnectAction = null
            }
        }
        with(remoteCall) { internalScope.value.setupIce(remoteObserver, onSdpFailed, remoteRenderView) }

    }

    fun CoroutineScope.tryDisconnect(): Deferred<Expected<Unit, Throwable>> {
        return async(Dispatchers.Default) {
            // With no connection there is nothing to stop, so disconnecting counts as success.
            // Otherwise the action receives this async scope, so stopVideo runs as a child of it
            // and its result is awaited.
            val action = disconnectAction ?: return@async Expected.success(Unit)
            action(this).await()
        }
    }
}
