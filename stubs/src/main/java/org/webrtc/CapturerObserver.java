// Stand-in for org.webrtc.CapturerObserver (stream-webrtc-android): only passed around.
package org.webrtc;

public interface CapturerObserver {
}
