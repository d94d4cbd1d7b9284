/*
 * Adds the conference host pin as a header on every outgoing OkHttp request, plus a token header
 * once a token response has been stored. The stored response is replaced by updateWithNewToken or
 * updateToken and cleared by releaseToken, so each request carries whatever token is current when
 * intercept runs.
 */
package com.obnefen.webrtclib.pexip.network

import com.obnefen.webrtclib.pexip.extensions.setHeader
import com.obnefen.webrtclib.pexip.viewModels.Conference
import com.obnefen.webrtclib.pexip.viewModels.ConferenceTokenResponse

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

internal class PexipAuthInterceptor(private val conference: Conference): Interceptor {
    /**
     * Null until a token is supplied; while null, requests go out with only the pin header.
     */
    private var tokenResponse: ConferenceTokenResponse? = null

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        // Sends a modified copy of the request down the chain, leaving the original request
        // unchanged.
        return chain.run {
            proceed(request()
                    .newBuilder()
                    .setPin()
                    .setTokenIfPresent()
                    .build())
        }
    }

    private fun Request.Builder.setPin(): Request.Builder {
        setHeader(pinHeaderName, conference.hostPin)
        return this
    }

    private fun Request.Builder.setTokenIfPresent(): Request.Builder {
        // A stored response whose token is null adds no token header.
        tokenResponse?.token?.let{ token ->
            setHeader(tokenHeaderName, token)
        }
        return this
    }

    fun releaseToken() {
        tokenResponse = null
    }

    fun updateWithNewToken(tokenResponse: ConferenceTokenResponse) {
        this.tokenResponse = tokenResponse
    }

    /**
     * Only the token header is built from the stored response, so its other fields are placeholders.
     */
    fun updateToken(token: String) = updateWithNewToken(ConferenceTokenResponse(0, token, "", null))

    companion object {
        /**
         * The header name used for the host pin.
         */
        const val pinHeaderName = "pin"

        /**
         * The header name used for the security token.
         */
        const val tokenHeaderName = "token"
    }
}
