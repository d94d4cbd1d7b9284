/*
 * Wraps another playout error callback. Each method logs the failure at error level under a fixed
 * tag, then forwards the original arguments to the wrapped callback. The nullable message is
 * passed on as received, so the delegate must accept null.
 */
package com.obnefen.webrtclib.audio

import csense.kotlin.logger.L
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * Decorates AudioTrackErrorCallback with logging to be able to delegate logic and still being able too log info.
 */
class AudioTrackErrorLoggingDecorator(private val delegate: JavaAudioDeviceModule.AudioTrackErrorCallback) : JavaAudioDeviceModule.AudioTrackErrorCallback {

    override fun onWebRtcAudioTrackInitError(errorMessage: String?) {
        // Logged before forwarding, so the entry exists even if the delegate throws.
        L.error("AudioTrackErrorLoggingDecorator", "onWebRtcAudioTrackInitError: $errorMessage", null)
        delegate.onWebRtcAudioTrackInitError(errorMessage)
    }

    override fun onWebRtcAudioTrackStartError(errorCode: JavaAudioDeviceModule.AudioTrackStartErrorCode, errorMessage: String?) {
        L.error("AudioTrackErrorLoggingDecorator", "onWebRtcAudioTrackStartError: $errorCode. $errorMessage", null)
        delegate.onWebRtcAudioTrackStartError(errorCode, errorMessage)
    }

    override fun onWebRtcAudioTrackError(errorMessage: String?) {
        L.error("AudioTrackErrorLoggingDecorator", "onWebRtcAudioTrackError: $errorMessage", null)
        delegate.onWebRtcAudioTrackError(errorMessage)
    }
}
