/*
 * Observer for creating a session description that installs each created description as the
 * connection's local description.
 */
package com.obnefen.webrtclib.sdp

import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

class SdpOfferToLocalDescription(private val connection: PeerConnection) : SimpleSdpObserver() {
    override fun onCreateSuccess(sdp: SessionDescription?) {
        super.onCreateSuccess(sdp)
        // The outcome of setting it goes to NullSdpObserver.
        connection.setLocalDescription(NullSdpObserver, sdp)
    }
}
