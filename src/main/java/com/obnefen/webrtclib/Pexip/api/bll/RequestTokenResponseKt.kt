/*
 * Converts a token request result into ConferenceTokenResponse, copying expiry, token and role,
 * and also the participant uuid that the refresh mapping sets to null.
 */
package com.obnefen.webrtclib.pexip.api.bll

import com.obnefen.webrtclib.pexip.api.models.RequestTokenResponse
import com.obnefen.webrtclib.pexip.viewModels.ConferenceTokenResponse

fun RequestTokenResponse.toConferenceTokenResponse(): ConferenceTokenResponse = ConferenceTokenResponse(
    this.result.expires,
    this.result.token,
    this.result.role,
    this.result.participantUuid
)
