/*
 * Wraps another record error callback. Each callback first logs the failure at error level under a
 * fixed tag, then forwards the same arguments unchanged to the wrapped callback. It can be stacked
 * around a delegator so errors are both logged and handled.
 */
package com.obnefen.webrtclib.audio

import csense.kotlin.logger.L
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * Decorates AudioRecordErrorCallback with logging to be able to delegate logic and still being able too log info.
 */
class AudioRecordErrorLoggingDecorator(private val delegate: JavaAudioDeviceModule.AudioRecordErrorCallback) : JavaAudioDeviceModule.AudioRecordErrorCallback {

    override fun onWebRtcAudioRecordInitError(errorMessage: String) {
        // Logging comes before forwarding, so the message is recorded even if the delegate throws.
        L.error("AudioRecordErrorLoggingDecorator", "onWebRtcAudioRecordInitError: $errorMessage", null)
        delegate.onWebRtcAudioRecordInitError(errorMessage)
    }

    override fun onWebRtcAudioRecordStartError(errorCode: JavaAudioDeviceModule.AudioRecordStartErrorCode, errorMessage: String) {
        L.error("AudioRecordErrorLoggingDecorator", "onWebRtcAudioRecordStartError: $errorCode. $errorMessage", null)
        delegate.onWebRtcAudioRecordStartError(errorCode, errorMessage)
    }

    override fun onWebRtcAudioRecordError(errorMessage: String) {
        L.error("AudioRecordErrorLoggingDecorator", "onWebRtcAudioRecordError: $errorMessage", null)
        delegate.onWebRtcAudioRecordError(errorMessage)
    }
}
