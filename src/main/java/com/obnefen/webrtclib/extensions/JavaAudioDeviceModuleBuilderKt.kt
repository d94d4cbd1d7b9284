/*
 * Configures a JavaAudioDeviceModule builder and builds the module. It enables hardware echo
 * cancellation and noise suppression only where supported, sets error callbacks that log and then
 * forward a message to the caller, and adds state loggers. Each setup helper returns the builder.
 */
package com.obnefen.webrtclib.extensions

import com.obnefen.webrtclib.audio.AudioRecordErrorCallbackDelegator
import com.obnefen.webrtclib.audio.AudioRecordErrorLoggingDecorator
import com.obnefen.webrtclib.audio.AudioRecordStateCallbackLogger
import com.obnefen.webrtclib.audio.AudioTrackErrorCallbackDelegator
import com.obnefen.webrtclib.audio.AudioTrackErrorLoggingDecorator
import com.obnefen.webrtclib.audio.AudioTrackStateCallbackLogger
import org.webrtc.audio.AudioDeviceModule
import org.webrtc.audio.JavaAudioDeviceModule

fun JavaAudioDeviceModule.Builder.createDefault(
  onAudioError: (String) -> Unit
): AudioDeviceModule {
  // Every setting has to be applied before createAudioDeviceModule, which builds from the
  // builder's current state.
  setupDefaultCapabilities()
  setupDefaultErrorHandling(onAudioError)
  setupDefaultLogging()
  return createAudioDeviceModule()
}

fun JavaAudioDeviceModule.Builder.setupDefaultErrorHandling(
  onAudioError: (String) -> Unit
): JavaAudioDeviceModule.Builder {
  setAudioRecordErrorCallback(
    AudioRecordErrorLoggingDecorator(
      AudioRecordErrorCallbackDelegator(onAudioError)
    )
  )
  setAudioTrackErrorCallback(
    AudioTrackErrorLoggingDecorator(
      AudioTrackErrorCallbackDelegator { onAudioError(it ?: "") }
    )
  )
  return this
}

fun JavaAudioDeviceModule.Builder.setupDefaultLogging(): JavaAudioDeviceModule.Builder {
  setAudioRecordStateCallback(AudioRecordStateCallbackLogger)
  setAudioTrackStateCallback(AudioTrackStateCallbackLogger)
  return this
}

fun JavaAudioDeviceModule.Builder.setupDefaultCapabilities(): JavaAudioDeviceModule.Builder {
  // Each hardware effect is requested only when the device reports support for it.
  val useAEC = JavaAudioDeviceModule.isBuiltInAcousticEchoCancelerSupported()
  val useNS = JavaAudioDeviceModule.isBuiltInNoiseSuppressorSupported()

  setUseHardwareAcousticEchoCanceler(useAEC)
  setUseHardwareNoiseSuppressor(useNS)
  return this
}
