// Stand-in for org.webrtc.AudioSource (stream-webrtc-android): no microphone behind it.
package org.webrtc;

public class AudioSource {
    AudioSource() {
    }

    public void dispose() {
    }
}
