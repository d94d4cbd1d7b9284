/*
 * Funnels all three audio record error callbacks into one string handler, so callers handle init,
 * start and runtime failures alike.
 */
package com.obnefen.webrtclib.audio

import org.webrtc.audio.JavaAudioDeviceModule

/**
 * An implementation of ErrorCallbacks.
 */
class AudioRecordErrorCallbackDelegator(private val onAudioError: (String) -> Unit) : JavaAudioDeviceModule.AudioRecordErrorCallback {

    override fun onWebRtcAudioRecordInitError(errorMessage: String) {
        onAudioError(errorMessage)
    }

    override fun onWebRtcAudioRecordStartError(errorCode: JavaAudioDeviceModule.AudioRecordStartErrorCode, errorMessage: String) {
        // Folds the error code into the text, since the handler takes only a string.
        onAudioError("ErrorCode = $errorCode, message = $errorMessage")
    }

    override fun onWebRtcAudioRecordError(errorMessage: String) {
        onAudioError(errorMessage)
    }
}
