/*
 * Keeps listeners in an ordered mutable list, so duplicates are allowed and iteration follows
 * insertion order.
 */
package com.obnefen.webrtclib.util

open class ListenerAbleByList<T>: ListenerAble<T> {
    private val listeners = mutableListOf<T>()

    override fun setListener(newListener: T){
        // Any earlier listeners are dropped, leaving only the new one.
        listeners.clear()
        listeners.addAll(listOf(newListener))
    }

    override fun addListener(newListener: T){
        listeners.add(newListener)
    }

    override fun removeListener(oldListener: T){
        // Removes only the first equal entry, so a listener added twice stays registered once.
        listeners.remove(oldListener)
    }

    override fun containsListener(listener: T): Boolean {
        return listeners.contains(listener)
    }


    override fun foreachListener(onEachListener: (T) -> Unit){
        listeners.forEach(onEachListener)
    }
}
