/*
 * Holds a factory-built value that may be rebuilt at most once for each permission grant.
 */
package com.obnefen.webrtclib.util

class RecreatableAbleValue<T>(
    allowRecreation: Boolean = false,
    private val constructor: () -> T
) {
    var value = constructor()
        private set
    var mayRecreate = allowRecreation
        private set

    fun recreate(){
        // Each grant allows exactly one rebuild, and later calls return without rebuilding.
        if(!mayRecreate) return
        mayRecreate = false
        value = constructor()
    }

    fun allowRecreation(){
        mayRecreate = true
    }
}
