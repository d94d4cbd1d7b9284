// Stand-in for org.webrtc.VideoEncoderFactory (stream-webrtc-android): no codecs.
package org.webrtc;

public interface VideoEncoderFactory {
}
