/*
 * Runs work on the Default dispatcher and returns it as a Deferred. The second helper turns a
 * Retrofit call's outcome, including any thrown error, into an Expected instead of letting the
 * error escape.
 */
package com.obnefen.webrtclib.pexip.extensions

import csense.kotlin.patterns.Expected

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

import retrofit2.Call

fun <Receiver, Result> CoroutineScope.asyncDefaultWith(
    receiver: Receiver,
    action: suspend Receiver.() -> Result
): Deferred<Result> {
    return async(context = Dispatchers.Default) {
        action(receiver)
    }
}


fun <Value : Any> CoroutineScope.asyncDefaultExpectedCatchingCall(throwingAction: CoroutineScope.() -> Call<Value>)
        : Deferred<Expected<Value, Throwable>> {
    return async(context = Dispatchers.Default) {
        with(Expected.Companion.ExpectedContext.instance) {
            // Errors from building the call and from awaiting it both become failed values, so the
            // Deferred itself completes normally.
            try {
                return@async throwingAction().awaitAsSuccess()
            } catch (exception: Throwable) {
                return@async asFailed(exception)
            }
        }
    }
}
