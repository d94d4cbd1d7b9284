/*
 * Holds a decoded participant-list reply: an array of ParticipantResult entries with a status
 * string.
 */
package com.obnefen.webrtclib.pexip.api.models

import kotlinx.serialization.Serializable

@Serializable
data class ParticipantsResponse(
    val result: Array<ParticipantResult>,
    val status: String
)
