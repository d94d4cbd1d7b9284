/*
 * Runs the local side of a WebRTC offer/answer exchange. When ICE gathering completes, it sends
 * the full local SDP to the remote connector and applies the SDP that comes back as the remote
 * answer. After that answer is set, it sends an acknowledgement through the connector. A failure
 * at any of these steps goes to onFailedRemoteSdp. Each ICE candidate is added back to the same
 * connection, and each added stream is forwarded to the callbacks, on Default-dispatcher
 * coroutines in the given scope.
 */
package com.obnefen.webrtclib.view

import com.obnefen.webrtclib.extensions.isCompleted
import com.obnefen.webrtclib.peerConnection.SimplePeerConnectionObserver
import com.obnefen.webrtclib.sdp.SdpObserverToAck

import csense.kotlin.patterns.ExpectedFailed
import csense.kotlin.patterns.ExpectedSuccess

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

internal class RemoteSdpToPeerConnectionObserver(private val connection: PeerConnection, private val remoteSdp: RemoteSdpConnector, internal val remoteSdpConnectorCallbacks: RemoteSdpConnectorCallbacks, private val scope: CoroutineScope) : SimplePeerConnectionObserver() {
    override fun onIceGatheringChange(iceGatheringState: PeerConnection.IceGatheringState) {
        if (iceGatheringState.isCompleted) {
            onIceGatheringCompleted()
        }
    }

    /**
     * Reads the local description only after gathering has completed, so the SDP sent already
     * carries the gathered candidates.
     */
    private fun onIceGatheringCompleted() = scope.launch(Dispatchers.Default) {
        val description = connection.localDescription.description
        val expected = with(remoteSdp) { getSdp(description!!) }.await()
        when (expected) {
            is ExpectedSuccess -> onRemoteSdp(expected.value)
            is ExpectedFailed -> remoteSdpConnectorCallbacks.onFailedRemoteSdp(expected.error)
        }
    }

    // Applies the remote SDP as an answer; acknowledges on success, reports the error otherwise.
    private fun onRemoteSdp(sdp: String) {
        // The acknowledgement is sent only from the success callback of the asynchronous set. The
        // failure text is wrapped in an Exception to fit onFailedRemoteSdp.
        connection.setRemoteDescription(SdpObserverToAck({ tryAck() }, {
            scope.launch(Dispatchers.Default) {
                remoteSdpConnectorCallbacks.onFailedRemoteSdp(Exception(it))
            }
        }), createSessionAnswerDescription(sdp))
    }

    private fun tryAck() = scope.launch(Dispatchers.Default) {
        val expected = with(remoteSdp) { acknowledge() }.await()
        // Only a failed acknowledgement is reported; success needs no further action.
        when (expected) {
            is ExpectedFailed -> remoteSdpConnectorCallbacks.onFailedRemoteSdp(expected.error)
            else -> {}
        }
    }


    private fun createSessionAnswerDescription(remoteSdp: String): SessionDescription {
        return SessionDescription(SessionDescription.Type.ANSWER, remoteSdp)
    }

    override fun onIceCandidate(iceCandidate: IceCandidate) {
        scope.launch(Dispatchers.Default) {
            connection.addIceCandidate(iceCandidate)
        }
    }

    override fun onAddStream(mediaStream: MediaStream) {
        scope.launch(Dispatchers.Default) {
            remoteSdpConnectorCallbacks.onAddedStream(mediaStream)
        }
    }

}
