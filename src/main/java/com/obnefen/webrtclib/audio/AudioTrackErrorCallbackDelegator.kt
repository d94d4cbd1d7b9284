/*
 * Funnels the three playout error callbacks into one handler. Messages may be null, and init and
 * runtime errors pass a null through unchanged.
 */
package com.obnefen.webrtclib.audio

import org.webrtc.audio.JavaAudioDeviceModule

/**
 * An implementation of ErrorCallbacks.
 */
class AudioTrackErrorCallbackDelegator(private val onAudioError: (String?) -> Unit) : JavaAudioDeviceModule.AudioTrackErrorCallback {
    override fun onWebRtcAudioTrackInitError(errorMessage: String?) {
        onAudioError(errorMessage)
    }

    override fun onWebRtcAudioTrackStartError(errorCode: JavaAudioDeviceModule.AudioTrackStartErrorCode, errorMessage: String?) {
        // A null message is rendered as "null" inside this string.
        onAudioError("ErrorCode = $errorCode, message = $errorMessage")
    }

    override fun onWebRtcAudioTrackError(errorMessage: String?) {
        onAudioError(errorMessage)
    }
}
