// Stand-in for org.webrtc.audio.AudioDeviceModule (stream-webrtc-android).
package org.webrtc.audio;

public interface AudioDeviceModule {
    void release();
}
