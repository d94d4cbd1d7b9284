package com.obnefen.webrtclib.pexip.viewModels

/**
 * Represents the conference token, role and expiration time of a conference alias
 *
 * @property [expiresInSeconds] An integer specifying the number of seconds the token is valid
 * @property [token] A unique call token
 * @property [role] A string specifying the user role
 * @property [participantUuid] A UUID string representing the participant, if any
 */
data class ConferenceTokenResponse(
        val expiresInSeconds: Int,
        val token: String,
        val role: String,
        val participantUuid: String?
)
