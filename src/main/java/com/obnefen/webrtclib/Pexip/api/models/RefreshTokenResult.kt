/*
 * Carries the new token, its role string and an integer expires value.
 */
package com.obnefen.webrtclib.pexip.api.models

import kotlinx.serialization.Serializable

@Serializable
data class RefreshTokenResult(
    val expires: Int,
    val role: String,
    val token: String
)
