/*
 * Converts a token refresh result into ConferenceTokenResponse, copying expiry, token and role and
 * passing null as the fourth argument.
 */
package com.obnefen.webrtclib.pexip.api.bll

import com.obnefen.webrtclib.pexip.api.models.RefreshTokenResponse
import com.obnefen.webrtclib.pexip.viewModels.ConferenceTokenResponse

fun RefreshTokenResponse.toConferenceTokenResponse(): ConferenceTokenResponse = ConferenceTokenResponse(
    this.result.expires,
    this.result.token,
    this.result.role,
    null
)
