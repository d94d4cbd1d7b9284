/*
 * Adds chaining and aggregation helpers for Expected results. The apply helpers run a side effect
 * only for the matching outcome and return the receiver unchanged, so calls can be chained. The
 * list helpers collect every failed entry and wrap their errors in one AggregatedException.
 */
package com.obnefen.webrtclib.pexip.extensions

import com.obnefen.webrtclib.pexip.general.AggregatedException

import csense.kotlin.patterns.Expected
import csense.kotlin.patterns.ExpectedFailed
import csense.kotlin.patterns.ExpectedSuccess
import csense.kotlin.patterns.isSuccess

inline fun <Value, Error> Expected<Value, Error>.applyIfSuccess(onSuccess: (ExpectedSuccess<Value>) -> Unit)
        : Expected<Value, Error> {
    if (isSuccess()) onSuccess(this)
    return this
}

inline fun <Value, Error> Expected<Value, Error>.applyIfFailed(onFailed: (ExpectedFailed<Error>) -> Unit)
        : Expected<Value, Error> {
    if (this is ExpectedFailed<Error>) onFailed(this)
    return this
}

fun <Value, Error> Expected<Value, Error>.errorOrNull(): Error? {
    return (this as? ExpectedFailed<Error>)?.error
}

fun <Error : Throwable> List<Expected<*, Error>>.allSuccessOrFailed()
        : Expected<Unit, AggregatedException> {
    val expectedContext = Expected.Companion.ExpectedContext.instance
    // Successes are ignored. If two of three entries failed, for example, the result is a failure
    // carrying both errors in list order.
    val listOfErrors = filterIsInstance<ExpectedFailed<Error>>()
    return if (listOfErrors.isEmpty()) expectedContext.asSuccess(Unit)
    else expectedContext.asFailed(listOfErrors.combineErrors())
}

fun <Error : Throwable> List<Expected<*, Error>>.combineFailedErrors(): AggregatedException {
    return filterIsInstance<ExpectedFailed<Error>>().combineErrors()
}

fun <Error : Throwable> List<ExpectedFailed<Error>>.combineErrors(): AggregatedException {
    return AggregatedException(this.map { it.error })
}
