/*
 * Wraps one RefreshTokenResult with a status string, decoded through kotlinx.serialization.
 */
package com.obnefen.webrtclib.pexip.api.models

import kotlinx.serialization.Serializable

@Serializable
data class RefreshTokenResponse(
    val result: RefreshTokenResult,
    val status: String
)
