package com.obnefen.webrtclib.pexip.viewModels

/**
 * Model holding host and guest pin for a conference along with it's roomId
 */
data class Conference(val hostPin: String, val guestPin: String, val roomId: String)
