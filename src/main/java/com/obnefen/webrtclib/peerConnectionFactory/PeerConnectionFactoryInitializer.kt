/*
 * Runs the process-wide WebRTC initialization with the internal tracer turned on, and later shuts
 * that tracer down.
 */
package com.obnefen.webrtclib.peerConnectionFactory

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.webrtc.PeerConnectionFactory

internal object PeerConnectionFactoryInitializer {
    fun setup(context: Context) {
        // runBlocking blocks the caller until initialize has finished on Dispatchers.Default. A
        // factory can then be built as soon as setup returns.
        runBlocking {
            val job = launch(Dispatchers.Default) {
                PeerConnectionFactory.initialize(
                    PeerConnectionFactory.InitializationOptions.builder(context.applicationContext)
                        .setEnableInternalTracer(true)
                        .createInitializationOptions()
                )
            }
            job.join()
        }
    }

    /**
     * Only stops the tracer; it does not reverse initialize.
     */
    fun dipose() {
        PeerConnectionFactory.shutdownInternalTracer()
        PeerConnectionFactory.stopInternalTracingCapture()
    }
}
