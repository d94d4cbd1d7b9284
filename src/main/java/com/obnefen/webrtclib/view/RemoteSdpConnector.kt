/*
 * An async contract in which getSdp maps a local SDP string to a String result or a Throwable.
 */
package com.obnefen.webrtclib.view

import csense.kotlin.patterns.Expected
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

interface RemoteSdpConnector {
    fun CoroutineScope.acknowledge(): Deferred<Expected<Unit, Throwable>>
    fun CoroutineScope.getSdp(byLocalSdp: String): Deferred<Expected<String, Throwable>>
}
