/*
 * Turns WebRTC SdpObserver callbacks into two lambdas: a successful set calls callAck, and any
 * create or set failure calls onError.
 */
package com.obnefen.webrtclib.sdp

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

class SdpObserverToAck(
    private val callAck: () -> Unit,
    private val onError: (String) -> Unit,
) : SdpObserver {

    /**
     * A created description is dropped, so creating one never triggers an ack.
     */
    override fun onCreateSuccess(description: SessionDescription?) {
    }

    override fun onSetSuccess() {
        callAck()
    }

    override fun onCreateFailure(errorMessage: String?) {
        // A null message reaches onError as an empty string.
        onError(errorMessage ?: "")
    }

    override fun onSetFailure(errorMessage: String?) {
        onError(errorMessage ?: "")
    }
}
