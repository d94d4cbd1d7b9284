/*
 * Serializable envelope pairing a status string with a CallsResponse result.
 */
package com.obnefen.webrtclib.pexip.api.models

import kotlinx.serialization.Serializable

@Serializable
data class WebRtcResponse(
    val status: String,
    val result: CallsResponse
)
