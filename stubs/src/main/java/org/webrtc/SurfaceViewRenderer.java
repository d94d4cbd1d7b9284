// Stand-in for org.webrtc.SurfaceViewRenderer (stream-webrtc-android): a plain SurfaceView that draws no video.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private boolean initialized;
    VideoTrack track;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        if (initialized) {
            throw new IllegalStateException("Already initialized");
        }
        initialized = true;
    }

    public void setMirror(boolean mirror) {
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
    }

    public void setEnableHardwareScaler(boolean enabled) {
    }

    /** Not in the real class: the track it was added to as sink, for tests. */
    public VideoTrack getTrack() {
        return track;
    }

    public void release() {
        initialized = false;
    }
}
