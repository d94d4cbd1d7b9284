/*
 * Forwards every PeerConnection callback unchanged to a delegate observer that can be replaced at
 * any time. WebRTC can then keep one fixed observer while the code that handles the events is
 * swapped. Until setDelegate is called, events go to NullPeerConnectionObserver and are dropped.
 */
package com.obnefen.webrtclib.peerConnection

import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection

internal class DelegatingPeerConnectionObserver : PeerConnection.Observer {
    /**
     * Starts as the no-op observer, so callbacks that arrive before a real delegate is set do
     * nothing and need no null check.
     */
    private var peerConnectionDelegate: PeerConnection.Observer =
        NullPeerConnectionObserver

    override fun onSignalingChange(state: PeerConnection.SignalingState) {
        peerConnectionDelegate.onSignalingChange(state)
    }

    override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
        peerConnectionDelegate.onIceConnectionChange(state)
    }

    override fun onIceConnectionReceivingChange(receiving: Boolean) {
        peerConnectionDelegate.onIceConnectionReceivingChange(receiving)
    }

    override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) {
        peerConnectionDelegate.onIceGatheringChange(newState)
    }

    override fun onIceCandidate(candidate: IceCandidate) {
        peerConnectionDelegate.onIceCandidate(candidate)
    }

    override fun onIceCandidatesRemoved(candidates: Array<IceCandidate>) {
        peerConnectionDelegate.onIceCandidatesRemoved(candidates)
    }

    override fun onAddStream(stream: MediaStream) {
        peerConnectionDelegate.onAddStream(stream)
    }

    override fun onRemoveStream(stream: MediaStream) {
        peerConnectionDelegate.onRemoveStream(stream)
    }

    override fun onDataChannel(channel: DataChannel) {
        peerConnectionDelegate.onDataChannel(channel)
    }

    override fun onRenegotiationNeeded() {
        peerConnectionDelegate.onRenegotiationNeeded()
    }

    /**
     * Sends all later callbacks to the new delegate. Events delivered before the swap are not
     * replayed to it.
     */
    fun setDelegate(newDelegate: PeerConnection.Observer) {
        peerConnectionDelegate = newDelegate
    }
}
