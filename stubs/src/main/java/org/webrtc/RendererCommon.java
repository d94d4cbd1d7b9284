// Stand-in for org.webrtc.RendererCommon (stream-webrtc-android).
package org.webrtc;

public class RendererCommon {
    public interface RendererEvents {
    }

    public enum ScalingType { SCALE_ASPECT_FIT }
}
