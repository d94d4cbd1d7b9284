// Stand-in for csense-kotlin: Expected, a success-or-failure result.
package csense.kotlin.patterns

import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.contract

sealed class Expected<out Value, out Error> {
    companion object {
        class ExpectedContext {
            fun <Value> asSuccess(value: Value): Expected<Value, Nothing> = ExpectedSuccess(value)
            fun <Error> asFailed(error: Error): Expected<Nothing, Error> = ExpectedFailed(error)

            companion object {
                val instance = ExpectedContext()
                @JvmName("instanceOf") fun getInstance() = instance
            }
        }
    }
}

class ExpectedSuccess<out Value>(val value: Value) : Expected<Value, Nothing>()

class ExpectedFailed<out Error>(val error: Error) : Expected<Nothing, Error>()

fun <Value> Expected.Companion.success(value: Value) = ExpectedSuccess(value)

fun <Error> Expected.Companion.failed(error: Error) = ExpectedFailed(error)

@OptIn(ExperimentalContracts::class)
fun <Value, Error> Expected<Value, Error>.isSuccess(): Boolean {
    contract { returns(true) implies (this@isSuccess is ExpectedSuccess<Value>) }
    return this is ExpectedSuccess
}
