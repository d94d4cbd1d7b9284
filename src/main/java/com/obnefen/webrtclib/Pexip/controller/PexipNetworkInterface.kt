/*
 * Wraps the Pexip REST calls and a server-sent event stream for one conference room. A lazily
 * built OkHttp client carrying the shared auth interceptor feeds Retrofit, and the resulting API
 * goes to PexipApiController, which each public call runs against through asyncDefaultWith. A
 * successful requestToken stores the participant uuid and token, so it must come before
 * acknowledge, disconnectMedia and getCall. The event stream opens on the first acknowledge and is
 * cancelled by releaseToken; participant create and delete events launch onParticipantEvent.
 */
package com.obnefen.webrtclib.pexip.controller

import retrofit2.converter.kotlinx.serialization.asConverterFactory
import com.obnefen.webrtclib.pexip.api.PexipApi
import com.obnefen.webrtclib.pexip.api.models.CallBody
import com.obnefen.webrtclib.pexip.api.models.RefreshTokenResponse
import com.obnefen.webrtclib.pexip.api.models.RequestTokenResponse
import com.obnefen.webrtclib.pexip.api.models.WebRtcResponse
import com.obnefen.webrtclib.pexip.extensions.asyncDefaultWith
import com.obnefen.webrtclib.pexip.network.PexipAuthInterceptor
import com.obnefen.webrtclib.pexip.viewModels.Conference
import csense.kotlin.exceptions.NoStackTraceException
import csense.kotlin.patterns.Expected
import csense.kotlin.patterns.ExpectedFailed
import csense.kotlin.patterns.ExpectedSuccess
import csense.kotlin.patterns.failed
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.toJavaDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.logging.HttpLoggingInterceptor
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import okhttp3.sse.EventSources
import retrofit2.Retrofit

/**
 * Manages communication with the Pexip Conferencing components
 */
class PexipNetworkInterface(
    private val conference: Conference,
    private val pexipUrl: String,
    private val allowNetworkLogging: Boolean = false,
    private val timeoutIn: Duration = 2.minutes,
    internal val participantsConsumer: (UInt) -> Unit
) {
    /**
     * Set only by a successful requestToken; while it is null, acknowledge, disconnectMedia and
     * getCall return MissingParticipantIdFromTokenFailed without contacting the server.
     */
    internal var participantUuidFromToken: String? = null
    /**
     * The Retrofit client and the event-stream client share this one interceptor, so a token set
     * by requestToken or refreshToken applies to both.
     */
    internal val authInterceptor by lazy {
        PexipAuthInterceptor(conference)
    }

    private val okHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(timeoutIn.toJavaDuration())
            .writeTimeout(timeoutIn.toJavaDuration())
            .readTimeout(timeoutIn.toJavaDuration())
            .addInterceptor(authInterceptor)
            .apply {
                // Full body logging is added only when allowNetworkLogging is true.
                if (allowNetworkLogging) {
                    val logger = HttpLoggingInterceptor().apply {
                        level = HttpLoggingInterceptor.Level.BODY
                    }
                    addNetworkInterceptor(logger)
                }
            }
            .build()
    }

    private val jsonConfig: Json by lazy { createJsonConfig() }

    private val retrofitBuilder: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(pexipUrl)
            .addConverterFactory(
                jsonConfig.asConverterFactory(
                    "application/json".toMediaType()
                )
            )
            .client(okHttpClient)
            .build()
    }

    private val pexipApi by lazy {
        retrofitBuilder.create(PexipApi::class.java)
    }

    /**
     * This is initialized eagerly, so reading pexipApi here builds the lazy Retrofit and OkHttp
     * chain when the object is constructed.
     */
    internal val controller = PexipApiController(pexipApi,conference.roomId)

    /**
     * On success the uuid and token are stored before the Deferred completes, so anything awaiting
     * it can make participant calls right away.
     */
    fun CoroutineScope.requestToken(displayName: String): Deferred<Expected<RequestTokenResponse, Throwable>> =
        asyncDefaultWith(controller) {
            this@requestToken.requestToken(displayName).await().also { response ->
                if (response is ExpectedSuccess) {
                    participantUuidFromToken = response.value.result.participantUuid
                    authInterceptor.updateToken(response.value.result.token)
                }
            }
        }

    /**
     * Only the token is replaced on success; participantUuidFromToken keeps its value.
     */
    fun CoroutineScope.refreshToken(): Deferred<Expected<RefreshTokenResponse, Throwable>> =
        asyncDefaultWith(controller) {
            this@refreshToken.refreshToken().await().also { response ->
                if (response is ExpectedSuccess) {
                    authInterceptor.updateToken(response.value.result.token)
                }
            }
        }

    fun CoroutineScope.releaseToken(): Deferred<Expected<Unit, Throwable>> = asyncDefaultWith(controller) {
        // The stream is cancelled only if it was ever opened. Swapping in a fresh lazy makes the
        // next acknowledge open a new stream instead of returning the cancelled one.
        if (eventSourceDelegate.isInitialized()) {
            eventSource.cancel()
            eventSourceDelegate = lazy(eventSourceInitializer)
        }
        // The interceptor drops its token after the server call whatever that call returns.
        this@releaseToken.releaseToken().await().also {
            authInterceptor.releaseToken()
        }
    }
    /**
     * The stream is opened before the acknowledge request and stays open even if the request
     * fails.
     */
    fun CoroutineScope.acknowledge(callUuid: String): Deferred<Expected<Unit, Throwable>> = asyncDefaultWith(controller) {
        val participantId = participantUuidFromToken
            ?: return@asyncDefaultWith MissingParticipantIdFromTokenFailed
        // Accessing the lazy event source opens the event stream
        eventSource
        this@acknowledge.acknowledge(participantId, callUuid).await()
    }
    fun CoroutineScope.disconnectMedia(callUuid: String): Deferred<Expected<Unit, Throwable>> = asyncDefaultWith(controller) {
        val participantId = participantUuidFromToken
            ?: return@asyncDefaultWith MissingParticipantIdFromTokenFailed
        this@disconnectMedia.disconnectMedia(participantId, callUuid).await()
    }
    fun CoroutineScope.getCall(body: CallBody): Deferred<Expected<WebRtcResponse, Throwable>> = asyncDefaultWith(controller) {
        val participantId = participantUuidFromToken
            ?: return@asyncDefaultWith MissingParticipantIdFromTokenFailed
        this@getCall.getCall(participantId, body).await()
    }

    /**
     * Appends the room id and then "events" as path segments to pexipUrl.
     */
    private var request = Request.Builder().url(
        pexipUrl.toHttpUrl().newBuilder()
            .addPathSegment(conference.roomId)
            .addPathSegment("events")
            .build()
    ).build()

    /**
     * Needs no participant id, so it does not depend on a prior requestToken.
     */
    fun CoroutineScope.sendMessage(message: String): Deferred<Expected<Unit, Throwable>> =
        asyncDefaultWith(controller) {
            this@sendMessage.sendMessage(message).await()
        }

    private var eventListener: EventSourceListener = object : EventSourceListener() {
        override fun onEvent(
            eventSource: EventSource,
            id: String?,
            type: String?,
            data: String
        ) {
            // Both event types run the same handler and all other types are ignored. Each event
            // launches on a new IO scope that nothing here cancels, including releaseToken.
            when (type) {
                "participant_create" -> {
                    CoroutineScope(Dispatchers.IO).launch {
                        onParticipantEvent(this@PexipNetworkInterface)
                    }
                }

                "participant_delete" -> {
                    CoroutineScope(Dispatchers.IO).launch {
                        onParticipantEvent(this@PexipNetworkInterface)
                    }
                }
            }

        }
    }

    /**
     * This must be declared before eventSourceDelegate, because properties initialize in
     * declaration order and the delegate would otherwise capture a null initializer. The stream
     * client reuses the auth interceptor and read timeout but not the logger or the connect and
     * write timeouts.
     */
    private val eventSourceInitializer: () -> EventSource = {
        EventSources.createFactory(
            OkHttpClient.Builder()
                .addInterceptor(authInterceptor)
                .readTimeout(timeoutIn.toJavaDuration())
                .build()
        ).newEventSource(request, eventListener)
    }

    private var eventSourceDelegate = lazy(eventSourceInitializer)

    /**
     * Each read goes through the current delegate, so after releaseToken replaces it, the next
     * read creates a new source.
     */
    private val eventSource: EventSource get() = eventSourceDelegate.value

    companion object {
        /**
         * A single shared failure value whose exception carries no stack trace.
         */
        val MissingParticipantIdFromTokenFailed: ExpectedFailed<NoStackTraceException> =
            Expected.failed<NoStackTraceException>(NoStackTraceException("Missing participant id from token request"))
    }
}
