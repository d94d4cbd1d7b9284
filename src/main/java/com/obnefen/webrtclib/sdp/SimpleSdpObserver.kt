package com.obnefen.webrtclib.sdp

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * Empty bodies for every SdpObserver callback, so subclasses override only the events they handle.
 */
open class SimpleSdpObserver : SdpObserver {
    override fun onCreateSuccess(sdp: SessionDescription?) {}

    override fun onSetSuccess() {}

    override fun onCreateFailure(error: String?) {}

    override fun onSetFailure(error: String?) {}
}
