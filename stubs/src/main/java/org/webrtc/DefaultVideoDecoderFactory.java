// Stand-in for org.webrtc.DefaultVideoDecoderFactory (stream-webrtc-android): no codecs.
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }
}
