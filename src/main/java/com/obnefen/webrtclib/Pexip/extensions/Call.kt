/*
 * Bridges a Retrofit call to coroutines: await suspends for the body, throws on failure, and the
 * result becomes an Expected success.
 */
package com.obnefen.webrtclib.pexip.extensions

import csense.kotlin.patterns.Expected
import csense.kotlin.patterns.ExpectedSuccess
import csense.kotlin.patterns.success
import retrofit2.Call
import retrofit2.await

suspend fun <T : Any> Call<T>.awaitAsSuccess(): ExpectedSuccess<T> {
    return Expected.success(await())
}
