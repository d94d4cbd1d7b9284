/*
 * Owns one WebRTC call's local media and peer connection; the lazily built EGL context, camera
 * capturer, factory wrapper and offer constraints are shared by every method below. Call
 * renderLocalVideoTo before setupIce, because setupIce adds only a video track that already
 * exists, then adds the microphone track and creates the offer, with remote SDP handling delegated
 * to RemoteSdpToPeerConnectionObserver. The mute, camera and pause calls act on the stored tracks
 * and do nothing before those tracks exist. release disposes the connection and media, runs the
 * collected surface release actions, and frees the factory and EGL context last.
 */
package com.obnefen.webrtclib.view

import android.content.Context

import com.obnefen.webrtclib.extensions.invokeEachCleared
import com.obnefen.webrtclib.extensions.mute
import com.obnefen.webrtclib.extensions.setupForVideoStream
import com.obnefen.webrtclib.extensions.setupVideoTrackFor
import com.obnefen.webrtclib.extensions.swapMuted
import com.obnefen.webrtclib.extensions.switchCameraFacingVia
import com.obnefen.webrtclib.extensions.unMute
import com.obnefen.webrtclib.peerConnection.DelegatingPeerConnectionObserver
import com.obnefen.webrtclib.peerConnectionFactory.SinglePeerConnectionFactoryWrapper
import com.obnefen.webrtclib.sdp.SdpOfferToLocalDescription
import com.obnefen.webrtclib.video.SafeCameraVideoCapturer
import com.obnefen.webrtclib.video.SwitchableOptimalCameraVideoCapturer

import kotlinx.coroutines.CoroutineScope

import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.EglBase
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

class RemoteCallStreamContainer(
    context: Context,
    private val localVideoId: String = "localVideoId",
    eglConfig: EglBase.ConfigBuilder = EglBase.ConfigBuilder(),
    private val onAudioError: (String) -> Unit
) {
    /**
     * Created on first use and shared by the local surface, the remote renderer and the factory
     * wrapper; release frees it after everything else.
     */
    private val eglBase: EglBase by lazy {
        EglBase.create(
            null,
            eglConfig.createConfigAttributes()
        )
    }

    private val localVideoCapturer: SwitchableOptimalCameraVideoCapturer by lazy {
        SafeCameraVideoCapturer(context, true)
    }

    /**
     * Built on the shared EGL context; every source, track and peer connection in this class comes
     * from its factory.
     */
    private val connectionFactory: SinglePeerConnectionFactoryWrapper by lazy {
        SinglePeerConnectionFactoryWrapper(
            eglBase = eglBase.eglBaseContext,
            context = context,
            onAudioError = onAudioError
        )
    }

    /**
     * Used by every offer; the optional list stays empty, and the mandatory pair asks the remote
     * side to send both audio and video.
     */
    private val sdpMediaConstraints by lazy {
        MediaConstraints().also { mediaConstraints ->
            mediaConstraints.optional.addAll(
                arrayOf<MediaConstraints.KeyValuePair>()
            )
            mediaConstraints.mandatory.addAll(
                arrayOf(
                    //A constraint indicating whether the endpoint is willing to receive audio tracks.
                    MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"),
                    //A constraint indicating whether the endpoint is willing to receive video tracks.
                    MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true")
                )
            )
        }
    }

    // - Connection
    private var toConnection: PeerConnection? = null
    /**
     * Set by renderLocalVideoTo and getMicrophoneStream, read by the mute and camera methods, and
     * disposed by release; all stay null until those methods run.
     */
    private var activeLocalVideoTrack: VideoTrack? = null
    private var activeLocalAudioTrack: AudioTrack? = null
    private var activeLocalAudioSource: AudioSource? = null
    /**
     * Captured by pauseAudioVideo so resumeAudioVideo unmutes only a track that was audible
     * before; for example, a mic the user had muted stays muted after resume.
     */
    private var wasAudibleBeforePause = false
    /**
     * Release callbacks for caller-supplied surfaces; release runs and clears them after the
     * tracks and connection are disposed but before the factory and EGL context.
     */
    private val releaseActions = mutableListOf<() -> Unit>()

    fun release() {
        // The connection is closed before the capturer, tracks and source are disposed, and is
        // itself disposed only after them.
        toConnection?.close()
        localVideoCapturer.dispose()
        activeLocalAudioTrack?.dispose()
        activeLocalAudioSource?.dispose()
        activeLocalVideoTrack?.dispose()
        toConnection?.dispose()

        releaseActions.invokeEachCleared()

        connectionFactory.dispose()
        eglBase.release()
    }

    fun pauseAudioVideo() {
        localVideoCapturer.stopCapture()
        // Recorded before muting, because once the track is muted it would always read as not
        // audible.
        wasAudibleBeforePause = isAudible()
        activeLocalAudioTrack?.mute()
    }

    fun resumeAudioVideo() {
        localVideoCapturer.startCaptureMostOptimalFormat()
        if (wasAudibleBeforePause) {
            activeLocalAudioTrack?.unMute()
        }
    }

    /**
     * Needs a CoroutineScope receiver, which is passed to the remote SDP callbacks and the
     * connection observer. If the factory returns no connection, it returns early, so remoteRender
     * is not registered for release and no connection is stored.
     */
    fun CoroutineScope.setupIce(
        remoteSdpConnector: RemoteSdpConnector,
        onFailedRemoteSdp: (Throwable) -> Unit,
        remoteRender: SurfaceViewRenderer
    ) {

        // Remote video is drawn to remoteRender from the first video stream, and remote SDP
        // failures are reported to onFailedRemoteSdp.
        val toConnection = createPeerConnection(
            remoteSdpConnector = remoteSdpConnector,
            remoteSdpConnectorCallbacks = RemoteSdpAddFirstVideoStreamToRender(
                renderer = remoteRender,
                scope = this,
                eglBase = eglBase,
                failedRemoteSdp = onFailedRemoteSdp
            )
        ) ?: return

        // - Release remoteRender together with this container
        releaseActions.add { remoteRender.release() }

        // - send local video
        addLocalVideoToRemote(toConnection)

        // - send local mic feed
        addLocalMicrophoneToRemote(toConnection)

        // - Remote
        toConnection.offerSdp()

        // Stored last, using an explicit label because the local val shadows the field; until this
        // line runs, release sees no connection.
        this@RemoteCallStreamContainer.toConnection = toConnection
    }

    private fun PeerConnection.offerSdp() {
        // The created offer is passed to SdpOfferToLocalDescription, which is given this
        // connection.
        createOffer(SdpOfferToLocalDescription(this), sdpMediaConstraints)
    }

    private fun addLocalMicrophoneToRemote(toConnection: PeerConnection) {
        toConnection.addTrack(getMicrophoneStream())
    }

    /**
     * Creates a fresh source and a track named "sound", stores both for mute and release, and
     * throws through !! if the factory returns no track.
     */
    private fun getMicrophoneStream(): AudioTrack {
        val audioSource = connectionFactory.factory.createAudioSource(MediaConstraints())
        activeLocalAudioSource = audioSource
        val audioTrack = connectionFactory.factory.createAudioTrack("sound", audioSource)
        activeLocalAudioTrack = audioTrack
        return audioTrack!!
    }

    private fun addLocalVideoToRemote(toConnection: PeerConnection) {
        // Adds nothing when renderLocalVideoTo has not yet created a track, so the call then sends
        // audio only.
        activeLocalVideoTrack?.let { toConnection.addTrack(it) }
    }

    private fun CoroutineScope.createPeerConnection(
        remoteSdpConnector: RemoteSdpConnector,
        remoteSdpConnectorCallbacks: RemoteSdpConnectorCallbacks
    ): PeerConnection? {
        // The observer must exist before the connection is created, but its delegate needs that
        // connection, so the delegate is attached afterwards.
        val peerConnectionObserver = DelegatingPeerConnectionObserver()

        // The ICE server list is empty, so no STUN or TURN servers are configured.
        val rtcConfig =
            PeerConnection.RTCConfiguration(mutableListOf())

        val connection = connectionFactory.factory.createPeerConnection(
            rtcConfig,
            peerConnectionObserver
        ) ?: return null

        peerConnectionObserver.setDelegate(
            RemoteSdpToPeerConnectionObserver(
                connection,
                remoteSdp = remoteSdpConnector,
                remoteSdpConnectorCallbacks = remoteSdpConnectorCallbacks,
                scope = this
            ))

        return connection
    }

    // -- Audible
    fun toggleMute() {
        activeLocalAudioTrack?.swapMuted()
    }

    /**
     * Also returns true when no audio track exists, because isAudible then returns false.
     */
    fun isMuted(): Boolean {
        return isAudible().not()
    }

    fun isAudible(): Boolean {
        return activeLocalAudioTrack?.enabled() ?: false
    }

    fun isLocalCameraFacingFront() = localVideoCapturer.isCurrentlyFrontFacing

    fun disableLocalCamera() {
        activeLocalVideoTrack?.setEnabled(false)
    }

    fun enableLocalCamera() {
        activeLocalVideoTrack?.setEnabled(true)
    }

    /**
     * Returns false until renderLocalVideoTo has created a track.
     */
    fun isLocalCameraEnabled() = activeLocalVideoTrack?.enabled() ?: false

    /**
     * Each call creates a new local track from the camera, disposes the previous track and
     * registers surface for release. A track created after setupIce is not added to the
     * connection.
     */
    fun renderLocalVideoTo(surface: SurfaceViewRenderer) {
        surface.setupForVideoStream(
            eglBase = eglBase.eglBaseContext,
            shouldMirrorStream = localVideoCapturer.getActiveCamera().shouldMirrorStream
        )
        val info = connectionFactory.factory.setupVideoTrackFor(
            source = localVideoCapturer.getCameraContext(),
            destination = surface,
            forContext = eglBase,
            videoId = localVideoId
        )
        activeLocalVideoTrack?.dispose()
        activeLocalVideoTrack = info.videoTrack

        releaseActions.add { surface.release() }
    }

    fun switchCameraFacing(surface: SurfaceViewRenderer) {
        localVideoCapturer.switchCameraFacingVia(surface)
    }
}
