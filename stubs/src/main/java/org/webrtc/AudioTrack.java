// Stand-in for org.webrtc.AudioTrack (stream-webrtc-android): an id and an enabled flag.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id, "audio");
    }
}
