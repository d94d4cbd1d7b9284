// Stand-in for org.webrtc.VideoDecoderFactory (stream-webrtc-android): no codecs.
package org.webrtc;

public interface VideoDecoderFactory {
}
