/*
 * Reports whether ICE candidate gathering has reached COMPLETE.
 */
package com.obnefen.webrtclib.extensions

import org.webrtc.PeerConnection

val PeerConnection.IceGatheringState.isCompleted: Boolean
  get() = this == PeerConnection.IceGatheringState.COMPLETE
