/*
 * Serializable reply holding an sdp string and a call uuid read from call_uuid.
 */
package com.obnefen.webrtclib.pexip.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CallsResponse(val sdp: String, @SerialName("call_uuid") val callUuid: String)
