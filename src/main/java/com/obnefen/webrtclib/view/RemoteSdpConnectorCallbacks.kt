/*
 * Callbacks for a remote SDP connection, and onAddedStream does nothing by default.
 */
package com.obnefen.webrtclib.view

import org.webrtc.MediaStream

interface RemoteSdpConnectorCallbacks {
    fun onFailedRemoteSdp(error: Throwable)
    fun onAddedStream(stream: MediaStream) {

    }
}
