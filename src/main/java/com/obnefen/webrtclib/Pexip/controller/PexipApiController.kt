/*
 * Wraps PexipApi endpoints for one fixed room as coroutine calls, each returning a Deferred
 * Expected that holds either the response or a Throwable. Every method is a member extension on
 * CoroutineScope, so callers need both receivers, for instance with(controller) {
 * scope.requestToken(name) }. The constructor's roomId is always the first argument passed to the
 * API, and requestToken is the only method that builds its request body itself.
 */
package com.obnefen.webrtclib.pexip.controller

import com.obnefen.webrtclib.pexip.api.PexipApi
import com.obnefen.webrtclib.pexip.api.models.CallBody
import com.obnefen.webrtclib.pexip.api.models.ParticipantsResponse
import com.obnefen.webrtclib.pexip.api.models.RefreshTokenResponse
import com.obnefen.webrtclib.pexip.api.models.RequestTokenBody
import com.obnefen.webrtclib.pexip.api.models.RequestTokenResponse
import com.obnefen.webrtclib.pexip.api.models.WebRtcResponse
import com.obnefen.webrtclib.pexip.extensions.asyncDefaultExpectedCatchingCall

import csense.kotlin.patterns.Expected

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

/**
 * Holds no mutable state, so one instance serves exactly one room.
 */
class PexipApiController(private val api: PexipApi, private val roomId: String) {
    fun CoroutineScope.requestToken(displayName: String): Deferred<Expected<RequestTokenResponse, Throwable>> =
        asyncDefaultExpectedCatchingCall { api.requestToken(roomId, RequestTokenBody(displayName)) }

    fun CoroutineScope.refreshToken(): Deferred<Expected<RefreshTokenResponse, Throwable>> =
        asyncDefaultExpectedCatchingCall { api.refreshToken(roomId) }

    fun CoroutineScope.releaseToken(): Deferred<Expected<Unit, Throwable>> =
        asyncDefaultExpectedCatchingCall { api.releaseToken(roomId) }

    /**
     * participantUuid and callUuid follow roomId in that order, here and in disconnectMedia.
     */
    fun CoroutineScope.acknowledge(participantUuid: String, callUuid: String): Deferred<Expected<Unit, Throwable>> =
        asyncDefaultExpectedCatchingCall { api.acknowledge(roomId, participantUuid, callUuid) }

    fun CoroutineScope.disconnectMedia(participantUuid: String, callUuid: String): Deferred<Expected<Unit, Throwable>> =
        asyncDefaultExpectedCatchingCall { api.disconnectMedia(roomId, participantUuid, callUuid) }

    /**
     * The CallBody is forwarded unchanged, and the response wraps a CallsResponse.
     */
    fun CoroutineScope.getCall(participantUuid: String, body: CallBody): Deferred<Expected<WebRtcResponse, Throwable>> =
        asyncDefaultExpectedCatchingCall { api.getCall(roomId, participantUuid, body) }

    fun CoroutineScope.sendMessage(message: String): Deferred<Expected<Unit, Throwable>> =
        asyncDefaultExpectedCatchingCall { api.sendMessage(roomId, message) }

    fun CoroutineScope.participants(): Deferred<Expected<ParticipantsResponse, Throwable>> =
        asyncDefaultExpectedCatchingCall { api.participants(roomId) }
}
