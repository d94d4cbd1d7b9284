/*
 * Provides one shared SimpleSdpObserver instance that adds no behaviour of its own.
 */
package com.obnefen.webrtclib.sdp

object NullSdpObserver : SimpleSdpObserver()
