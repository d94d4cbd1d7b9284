// Stand-in for org.webrtc.VideoSink (stream-webrtc-android): no frames exist, so no onFrame.
package org.webrtc;

public interface VideoSink {
}
