package com.obnefen.webrtclib.pexip.controller

import csense.kotlin.patterns.ExpectedSuccess

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.Json

/**
 * The models declare only part of the server's fields, so unknown keys are ignored.
 */
fun createJsonConfig(): Json = Json { ignoreUnknownKeys = true }

/**
 * Reports the current participant count; a failed fetch reports nothing.
 */
internal suspend fun CoroutineScope.onParticipantEvent(ni: PexipNetworkInterface) {
    val participants = with(ni.controller) { participants() }.await()
    if (participants is ExpectedSuccess) ni.participantsConsumer(participants.value.result.size.toUInt())
}
