/*
 * Implements every PeerConnection.Observer callback with an empty body. A subclass overrides only
 * the events it cares about, and the rest are ignored.
 */
package com.obnefen.webrtclib.peerConnection

import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection

/**
 * Declared open so that other types can inherit the empty handlers. NullPeerConnectionObserver
 * inherits them and adds nothing, so all of its callbacks do nothing.
 */
internal open class SimplePeerConnectionObserver : PeerConnection.Observer {
    override fun onSignalingChange(signalingState: PeerConnection.SignalingState) {}

    override fun onIceConnectionChange(iceConnectionState: PeerConnection.IceConnectionState) {}

    override fun onIceConnectionReceivingChange(receiving: Boolean) {}

    override fun onIceGatheringChange(iceGatheringState: PeerConnection.IceGatheringState) {}

    override fun onIceCandidate(iceCandidate: IceCandidate) {}

    override fun onIceCandidatesRemoved(iceCandidates: Array<out IceCandidate>) {}

    override fun onAddStream(mediaStream: MediaStream) {}

    override fun onRemoveStream(mediaStream: MediaStream) {}

    override fun onDataChannel(dataChannel: DataChannel) {}

    override fun onRenegotiationNeeded() {}
}
