/*
 * Holds one display name, serialized by kotlinx.serialization under the JSON key display_name.
 */
package com.obnefen.webrtclib.pexip.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RequestTokenBody(
    @SerialName("display_name") val displayName: String
)
