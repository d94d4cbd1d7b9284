// Stand-in for org.webrtc.VideoTrack (stream-webrtc-android): no frames reach its sinks; a renderer added as sink notes the track.
package org.webrtc;

public class VideoTrack extends MediaStreamTrack {
    VideoTrack(String id) {
        super(id, "video");
    }

    public void addSink(VideoSink sink) {
        if (sink == null) {
            throw new IllegalArgumentException("The VideoSink is not allowed to be null");
        }
        check();
        if (sink instanceof SurfaceViewRenderer) {
            ((SurfaceViewRenderer) sink).track = this;
        }
    }

    public void removeSink(VideoSink sink) {
        check();
    }
}
