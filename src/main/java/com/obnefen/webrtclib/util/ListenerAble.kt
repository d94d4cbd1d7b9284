/*
 * Contract for holding a group of listeners, supporting replacement, addition, removal, membership
 * checks and iteration.
 */
package com.obnefen.webrtclib.util

interface ListenerAble<T> {
    fun setListener(newListener: T)
    fun addListener(newListener: T)
    fun removeListener(oldListener: T)
    fun containsListener(listener: T): Boolean

    fun foreachListener(onEachListener: (T) -> Unit)
}
