/*
 * Singleton record state callback that only writes debug log lines when recording starts and
 * stops; it keeps no state and triggers nothing else.
 */
package com.obnefen.webrtclib.audio

import csense.kotlin.logger.L
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * Logs audio recording state changes.
 */
object AudioRecordStateCallbackLogger : JavaAudioDeviceModule.AudioRecordStateCallback {
    override fun onWebRtcAudioRecordStart() {
        L.debug("AudioRecordStateCallbackLogger", "Audio recording starts", null)
    }

    override fun onWebRtcAudioRecordStop() {
        L.debug("AudioRecordStateCallbackLogger", "Audio recording stops", null)
    }
}
