/*
 * Holds the token, role, integer expiry and participant UUID; only participant_uuid needs a
 * SerialName, while the other JSON keys match the property names.
 */
package com.obnefen.webrtclib.pexip.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RequestTokenResult(
    val expires: Int,
    val role: String,
    val token: String,
    @SerialName("participant_uuid") val participantUuid: String
)
