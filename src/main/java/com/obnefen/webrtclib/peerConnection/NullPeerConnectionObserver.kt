/*
 * One shared, stateless observer that ignores every PeerConnection callback.
 */
package com.obnefen.webrtclib.peerConnection

internal object NullPeerConnectionObserver : SimplePeerConnectionObserver()
