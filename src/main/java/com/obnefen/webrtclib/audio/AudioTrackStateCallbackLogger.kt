/*
 * Singleton playout state callback that only writes a debug log line when audio playout starts or
 * stops, keeping no state of its own.
 */
package com.obnefen.webrtclib.audio

import csense.kotlin.logger.L
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * Logs audio playout state changes.
 */
object AudioTrackStateCallbackLogger : JavaAudioDeviceModule.AudioTrackStateCallback {
    override fun onWebRtcAudioTrackStart() {
        L.debug("AudioTrackStateCallbackLogger", "Audio playout starts", null)
    }

    override fun onWebRtcAudioTrackStop() {
        L.debug("AudioTrackStateCallbackLogger", "Audio playout stops", null)
    }

}
