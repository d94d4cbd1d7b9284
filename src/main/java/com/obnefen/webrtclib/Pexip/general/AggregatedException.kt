/*
 * Bundles several throwables into one exception whose cause is the first of them, or a shared
 * stack-trace-free placeholder when the iterable is empty.
 */
package com.obnefen.webrtclib.pexip.general

import csense.kotlin.exceptions.NoStackTraceException

/**
 * Aggregated tuple of exceptions
 */
class AggregatedException(private val throwables:Iterable<Throwable>):Exception("Failed with multiple reasons"){
    companion object {
        val NoThrowablesException = NoStackTraceException("No Exceptions in this aggregated exception")
    }
    override val cause: Throwable get() = throwables.firstOrNull() ?:NoThrowablesException
}
