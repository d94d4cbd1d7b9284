/*
 * Pairs a status string with a nested RequestTokenResult; both fields are required, since neither
 * has a default.
 */
package com.obnefen.webrtclib.pexip.api.models

import kotlinx.serialization.Serializable

@Serializable
data class RequestTokenResponse(
    val result: RequestTokenResult,
    val status: String
)
