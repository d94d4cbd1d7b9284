// Stand-in for TIM encrypted storage's result type and encryption choice.
package com.obnefen.timencryptedstorage.models

sealed class TIMResult<out V, out E> {
    class Success<out V>(val value: V) : TIMResult<V, Nothing>()
    class Failure<out E>(val error: E) : TIMResult<Nothing, E>()
}

fun <V> V.toTIMSuccess(): TIMResult<V, Nothing> = TIMResult.Success(this)
fun <E> E.toTIMFailure(): TIMResult<Nothing, E> = TIMResult.Failure(this)

enum class TIMESEncryptionMethod { AesGcm }
