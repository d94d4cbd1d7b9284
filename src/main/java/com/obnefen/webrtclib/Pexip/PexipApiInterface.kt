/*
 * Runs a conference session through one network interface: starting needs a granted token, after
 * which a background loop keeps renewing it. Later calls exchange SDP, acknowledge the call and
 * finally disconnect media and release the token. Each public call runs as a deferred on the
 * default dispatcher and yields an Expected result rather than throwing. The refresh loop lives in
 * its own scope, so it keeps running after the start call returns until stopVideo or
 * stopRefreshingToken cancels it.
 */
package com.obnefen.webrtclib.pexip

import com.obnefen.webrtclib.pexip.api.bll.toConferenceTokenResponse
import com.obnefen.webrtclib.pexip.api.models.CallBody
import com.obnefen.webrtclib.pexip.api.models.RequestTokenResponse
import com.obnefen.webrtclib.pexip.api.models.WebRtcResponse
import com.obnefen.webrtclib.pexip.controller.PexipNetworkInterface
import com.obnefen.webrtclib.pexip.extensions.BackgroundScope
import com.obnefen.webrtclib.pexip.extensions.allSuccessOrFailed
import com.obnefen.webrtclib.pexip.viewModels.ConferenceTokenResponse
import com.obnefen.webrtclib.pexip.viewModels.Conference

import csense.kotlin.extensions.coroutines.launchIO
import csense.kotlin.extensions.duration.delay
import csense.kotlin.patterns.Expected
import csense.kotlin.patterns.ExpectedFailed
import csense.kotlin.patterns.ExpectedSuccess
import csense.kotlin.patterns.isSuccess
import csense.kotlin.patterns.success

import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeout

@Suppress("MemberVisibilityCanBePrivate")
class PexipApiInterface(
    private val conference: Conference,
    private val pexipUrl: String,
    private val allowNetworkLogging: Boolean = false,
    private val networkTimeout: Duration = 2.minutes,
    private val joinRoomTimeout: Duration = 2.minutes,
    internal val joinRoomBackoffDelay: Duration = 10.seconds,
    private val participantsConsumer: (Participants: UInt) -> Unit
) {
    /**
     * Holds only the token refresh loop started by onStartVideo; cancelling it ends that loop
     * without touching the caller's scopes.
     */
    private val refreshScope = BackgroundScope()

    /**
     * Built once on first use, so every call below shares the same network interface and its
     * settings.
     */
    internal val pexipNetworkInterface by lazy {
        PexipNetworkInterface(
            conference,
            pexipUrl,
            allowNetworkLogging,
            networkTimeout,
            participantsConsumer
        )
    }

    // Keeps requesting a token until it succeeds or the join timeout runs out; any thrown error becomes a failed result.
    fun CoroutineScope.startVideoConsultationWaitingForCreation(displayName: String): Deferred<Expected<Unit, Throwable>> =
        async(Dispatchers.Default) {
            // Supplies the asSuccess and asFailed builders used for every result below.
            with(Expected.Companion.ExpectedContext.getInstance()) {
                try {
                    // When joinRoomTimeout passes, withTimeout throws, and the catch below turns
                    // that into a failed result instead of propagating it.
                    withTimeout(joinRoomTimeout) {
                        var latestError: Throwable? = null
                        if (!isActive) return@withTimeout asFailed(Exception("cancelled coroutine. latest error = ", latestError))
                        var startVideoRetryResult = with(pexipNetworkInterface) { requestToken(displayName) }.await()
                        while (!startVideoRetryResult.isSuccess()) {
                            // A non-success result is taken to be ExpectedFailed, and its error is
                            // kept so the final failure can carry the last cause.
                            latestError = (startVideoRetryResult as ExpectedFailed<Throwable>).error
                            // With the default 10-second pause and 2-minute timeout, at most about
                            // twelve pauses fit, fewer when requests are slow.
                            joinRoomBackoffDelay.delay()
                            // Leaving here keeps the last failed result, so the else branch below
                            // reports it with latestError.
                            if (!this.isActive) {
                                break
                            }
                            startVideoRetryResult = with(pexipNetworkInterface) { requestToken(displayName) }.await()
                        }
                        if (startVideoRetryResult.isSuccess()) {
                            // The refresh loop starts before success is returned and runs in
                            // refreshScope, so it outlives this deferred.
                            onStartVideo(startVideoRetryResult as ExpectedSuccess<RequestTokenResponse>)
                            asSuccess(Unit)
                        } else {
                            asFailed(Exception("cancelled coroutine. latest error = ", latestError))
                        }
                    }
                } catch (e: Throwable) {
                    asFailed(e)
                }
            }

        }

    // Refreshes the token after a quarter of its lifetime, trying a failed refresh again after the next wait.
    internal fun onStartVideo(expectedSuccess: ExpectedSuccess<RequestTokenResponse>) {
        refreshScope.launchIO {
            var responseToWorkWith: Expected<ConferenceTokenResponse, Throwable> =
                Expected.success(expectedSuccess.value.toConferenceTokenResponse())
            // Since a failed refresh never replaces the response, this loop ends only through
            // cancellation.
            while (responseToWorkWith.isSuccess() && this.isActive) {
                // The wait is a quarter of the latest expiry, so an expiry of 120 gives a
                // 30-second wait.
                delay(((responseToWorkWith as ExpectedSuccess<ConferenceTokenResponse>).value.expiresInSeconds / 4).seconds)
                if (!this.isActive) break
                // A failed refresh keeps the last good token response, so the refresh is tried
                // again after the next wait.
                when (val refreshResult = with(pexipNetworkInterface) { refreshToken() }.await()) {
                    is ExpectedSuccess -> responseToWorkWith = Expected.success(refreshResult.value.toConferenceTokenResponse())
                    is ExpectedFailed -> Unit
                }
            }
        }
    }


    fun CoroutineScope.getSdp(localSdp: String): Deferred<Expected<WebRtcResponse, Throwable>> =
        async(Dispatchers.Default) {
            // Wraps the local SDP in a WEBRTC call body and returns the network interface's result
            // unchanged.
            with(pexipNetworkInterface) { getCall(CallBody("WEBRTC", localSdp)) }.await()
        }

    fun CoroutineScope.acknowledge(callUuid: String): Deferred<Expected<Unit, Throwable>> =
        async(Dispatchers.Default) {
            with(pexipNetworkInterface) { acknowledge(callUuid) }.await()
        }

    fun CoroutineScope.stopVideo(callUuid: String): Deferred<Expected<Unit, Throwable>> =
        async(Dispatchers.Default) {
            // Both steps are awaited in turn without checking the first, so the token is released
            // even if disconnecting fails.
            val disconnectResult = with(pexipNetworkInterface) { disconnectMedia(callUuid) }.await()
            val tokenReleaseResult = with(pexipNetworkInterface) { releaseToken() }.await()
            // Refreshing stops only after the release attempt, whatever either result was.
            stopRefreshingToken()
            // Merges the two results into a single Expected for the caller.
            listOf(disconnectResult, tokenReleaseResult).allSuccessOrFailed()
        }

    /**
     * Ends the refresh loop; stopVideo calls this too, after releasing the token.
     */
    fun stopRefreshingToken() {
        refreshScope.cancel()
    }
}
