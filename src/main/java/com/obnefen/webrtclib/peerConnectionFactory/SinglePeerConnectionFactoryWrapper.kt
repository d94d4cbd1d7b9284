/*
 * Builds one PeerConnectionFactory together with the audio device module it uses, and tears both
 * down together. Construction runs the global initializer first, then creates the audio module,
 * then creates the factory with video codec factories that share the given EGL context. dispose
 * undoes these steps in reverse order.
 */
package com.obnefen.webrtclib.peerConnectionFactory

import android.content.Context
import com.obnefen.webrtclib.extensions.createDefault
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.PeerConnectionFactory
import org.webrtc.VideoDecoderFactory
import org.webrtc.VideoEncoderFactory
import org.webrtc.audio.AudioDeviceModule
import org.webrtc.audio.JavaAudioDeviceModule

internal class SinglePeerConnectionFactoryWrapper(
    eglBase: EglBase.Context,
    context: Context,
    onAudioError: (error: String) -> Unit
) {
    val audioDeviceModule: AudioDeviceModule
    val factory: PeerConnectionFactory

    init {
        // Must run before PeerConnectionFactory.builder is used, because WebRTC requires
        // initialize to be called first.
        PeerConnectionFactoryInitializer.setup(context)
        audioDeviceModule = createAudioDeviceModule(context, onAudioError)

        factory = PeerConnectionFactory.builder()
            .setAudioDeviceModule(audioDeviceModule)
            .setVideoEncoderFactory(createEncoderFactory(eglBase))
            .setVideoDecoderFactory(createDecoderFactory(eglBase))
            .createPeerConnectionFactory()
    }

    /**
     * Disposes the factory before releasing the audio module it was built with, then stops the
     * tracer. The wrapper must not be used after this.
     */
    fun dispose() {
        factory.dispose()
        audioDeviceModule.release()
        PeerConnectionFactoryInitializer.dipose()
    }

    private fun createEncoderFactory(
        eglBase: EglBase.Context
    ): VideoEncoderFactory =
        DefaultVideoEncoderFactory(eglBase, true, true)

    private fun createDecoderFactory(
        eglBase: EglBase.Context
    ): VideoDecoderFactory =
        DefaultVideoDecoderFactory(eglBase)

    private fun createAudioDeviceModule(
        context: Context,
        onAudioError: (error: String) -> Unit
    ): AudioDeviceModule {
        val builder =
            JavaAudioDeviceModule.builder(context.applicationContext)

        return builder.createDefault(onAudioError)
    }
}
