/*
 * Runs every stored callback in order, then empties the list.
 */
package com.obnefen.webrtclib.extensions

fun MutableList<() -> Unit>.invokeEachCleared() {
  forEach { it() }
  clear()
}
