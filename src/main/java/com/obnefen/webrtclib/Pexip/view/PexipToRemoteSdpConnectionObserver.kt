/*
 * Bridges the remote SDP exchange to the Pexip API. getSdp sends the local SDP, keeps the call
 * UUID from the response and returns the remote SDP. acknowledge and stopVideo need that stored
 * UUID, so they reach the API only after a successful getSdp and otherwise resolve to
 * MissingCallUuidFailed.
 */
package com.obnefen.webrtclib.pexip.view

import com.obnefen.webrtclib.pexip.PexipApiInterface
import com.obnefen.webrtclib.pexip.extensions.asyncDefaultWith
import com.obnefen.webrtclib.view.RemoteSdpConnector
import csense.kotlin.exceptions.NoStackTraceException
import csense.kotlin.patterns.Expected
import csense.kotlin.patterns.ExpectedFailed
import csense.kotlin.patterns.ExpectedSuccess
import csense.kotlin.patterns.failed
import csense.kotlin.patterns.success
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

class PexipToRemoteSdpConnectionObserver(
    private val pexipApiInterface: PexipApiInterface,
    internal val onSdpConnected: (() -> Unit)? = null
) : RemoteSdpConnector {
    /**
     * Set only by a successful getSdp and null until then; a later failed getSdp keeps the
     * previous value.
     */
    internal var callUuid: String? = null
    override fun CoroutineScope.getSdp(byLocalSdp: String): Deferred<Expected<String, Throwable>> {
        return asyncDefaultWith(pexipApiInterface) {
            when (val expected = this@getSdp.getSdp(byLocalSdp).await()) {
                is ExpectedSuccess -> {
                    val response = expected.value
                    callUuid = response.result.callUuid
                    // Fires after callUuid is stored, so the callback can already use acknowledge
                    // or stopVideo.
                    this@PexipToRemoteSdpConnectionObserver.onSdpConnected?.invoke()
                    Expected.success(response.result.sdp)
                }
                is ExpectedFailed -> expected
            }
        }
    }

    override fun CoroutineScope.acknowledge(): Deferred<Expected<Unit, Throwable>> {
        return asyncDefaultWith(pexipApiInterface) {
            callUuid?.let { this@acknowledge.acknowledge(it).await() } ?: MissingCallUuidFailed
        }
    }

    fun CoroutineScope.stopVideo(): Deferred<Expected<Unit, Throwable>> {
        return asyncDefaultWith(pexipApiInterface) {
            // Runs even when callUuid is null, before the stop request is made.
            stopRefreshingToken()
            callUuid?.let { this@stopVideo.stopVideo(it).await() } ?: MissingCallUuidFailed
        }
    }

    companion object {
        /**
         * Single shared failure returned by acknowledge and stopVideo whenever callUuid is still
         * null.
         */
        val MissingCallUuidFailed: ExpectedFailed<Throwable> =
            Expected.failed(NoStackTraceException("Missing call uuid from getSdp call"))
    }
}
