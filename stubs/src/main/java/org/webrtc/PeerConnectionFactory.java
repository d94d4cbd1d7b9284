// Stand-in for org.webrtc.PeerConnectionFactory (stream-webrtc-android): plain sources and tracks; each factory runs its
// connections' observer callbacks on one background signalling thread.
package org.webrtc;

import android.content.Context;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import org.webrtc.audio.AudioDeviceModule;

public class PeerConnectionFactory {
    private static volatile boolean initialized;

    public static class InitializationOptions {
        private InitializationOptions() {
        }

        public static Builder builder(Context applicationContext) {
            return new Builder();
        }

        public static class Builder {
            private Builder() {
            }

            public Builder setEnableInternalTracer(boolean enableInternalTracer) {
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions();
            }
        }
    }

    public static class Builder {
        private Builder() {
        }

        /**
         * These setters ignore their argument, while the real builder keeps it for the native
         * factory.
         */
        public Builder setAudioDeviceModule(AudioDeviceModule audioDeviceModule) {
            return this;
        }

        public Builder setVideoEncoderFactory(VideoEncoderFactory videoEncoderFactory) {
            return this;
        }

        public Builder setVideoDecoderFactory(VideoDecoderFactory videoDecoderFactory) {
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (!initialized) {
                throw new IllegalStateException(
                        "PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
            }
            return new PeerConnectionFactory();
        }
    }

    private final ExecutorService signalingThread = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "signaling_thread");
        thread.setDaemon(true);
        return thread;
    });
    private volatile boolean disposed;

    private PeerConnectionFactory() {
    }

    public static void initialize(InitializationOptions options) {
        // Ignores the options and only sets the flag; the real method loads and initializes the
        // native library.
        initialized = true;
    }

    public static void shutdownInternalTracer() {
    }

    public static void stopInternalTracingCapture() {
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The configuration is ignored; the real factory hands it to native code.
     */
    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
        check();
        // Work posted after dispose is dropped.
        return new PeerConnection(observer, task -> {
            try {
                signalingThread.execute(task);
            } catch (RejectedExecutionException ignored) {
            }
        });
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        check();
        return new AudioSource();
    }

    /**
     * The source is ignored; a real track is built from it.
     */
    public AudioTrack createAudioTrack(String id, AudioSource source) {
        check();
        return new AudioTrack(id);
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        check();
        return new VideoSource();
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        check();
        return new VideoTrack(id);
    }

    public void dispose() {
        check();
        disposed = true;
        signalingThread.shutdown();
    }

    private void check() {
        if (disposed) {
            throw new IllegalStateException("PeerConnectionFactory has been disposed.");
        }
    }
}
