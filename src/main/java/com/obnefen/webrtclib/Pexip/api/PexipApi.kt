/*
 * Declares the Retrofit endpoints of a conference REST service, each addressed by a roomId path
 * segment resolved against the Retrofit base URL. Calling a method sends nothing: it returns a
 * Call that must be executed or enqueued. The participant uuid from requestToken, together with a
 * call uuid, addresses the per-call ack and disconnect endpoints. getCall sends a CallBody to open
 * a call.
 */
package com.obnefen.webrtclib.pexip.api

import com.obnefen.webrtclib.pexip.api.models.CallBody
import com.obnefen.webrtclib.pexip.api.models.ParticipantsResponse
import com.obnefen.webrtclib.pexip.api.models.RefreshTokenResponse
import com.obnefen.webrtclib.pexip.api.models.RequestTokenBody
import com.obnefen.webrtclib.pexip.api.models.RequestTokenResponse
import com.obnefen.webrtclib.pexip.api.models.WebRtcResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface PexipApi {
    @POST("{roomId}/request_token")
    fun requestToken(
        @Path("roomId") roomId: String,
        @Body body: RequestTokenBody
    ): Call<RequestTokenResponse>

    @POST("{roomId}/refresh_token")
    fun refreshToken(@Path("roomId") roomId: String): Call<RefreshTokenResponse>

    @POST("{roomId}/release_token")
    fun releaseToken(@Path("roomId") roomId: String): Call<Unit>

    @GET("{roomId}/participants")
    fun participants(@Path("roomId") roomId: String): Call<ParticipantsResponse>

    /**
     * The message goes in the payload query parameter, not the body, and Kotlin callers who omit
     * type send "text/plain".
     */
    @POST("{roomId}/message")
    fun sendMessage(
        @Path("roomId") roomId: String,
        @Query("payload") message: String,
        @Query("type") type: String = "text/plain"
    ): Call<Unit>

    /**
     * Both uuids must belong to the same call under this room, or the path addresses a different
     * resource.
     */
    @POST("{roomId}/participants/{participantUuid}/calls/{callUuid}/ack")
    fun acknowledge(
        @Path("roomId") roomId: String,
        @Path("participantUuid") participantUuid: String,
        @Path("callUuid") callUuid: String
    ): Call<Unit>

    @POST("{roomId}/participants/{participantUuid}/calls/{callUuid}/disconnect")
    fun disconnectMedia(
        @Path("roomId") roomId: String,
        @Path("participantUuid")
        participantUuid: String,
        @Path("callUuid") callUuid: String
    ): Call<Unit>


    @POST("{roomId}/participants/{participantUuid}/calls")
    fun getCall(
        @Path("roomId") roomId: String,
        @Path("participantUuid") participantUuid: String,
        @Body body: CallBody
    ): Call<WebRtcResponse>
}
