/*
 * Serializable participant entry whose display name is read from the display_name field.
 */
package com.obnefen.webrtclib.pexip.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ParticipantResult(
    @SerialName("display_name") val displayName: String
)
