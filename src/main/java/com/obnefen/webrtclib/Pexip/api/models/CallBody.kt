/*
 * Request body for getCall, serializing callType under the name call_type beside sdp.
 */
package com.obnefen.webrtclib.pexip.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CallBody(
    @SerialName("call_type") val callType: String, val sdp: String
)
