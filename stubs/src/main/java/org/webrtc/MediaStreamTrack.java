// Stand-in for org.webrtc.MediaStreamTrack (stream-webrtc-android): id, kind and enabled flag; fails after dispose like the real one.
package org.webrtc;

public class MediaStreamTrack {
    private final String id;
    private final String kind;
    private volatile boolean enabled = true;
    private volatile boolean disposed;

    MediaStreamTrack(String id, String kind) {
        this.id = id;
        this.kind = kind;
    }

    public String id() {
        check();
        return id;
    }

    public String kind() {
        check();
        return kind;
    }

    public boolean enabled() {
        check();
        return enabled;
    }

    /**
     * Always reports true here, while the library returns the native call's result.
     */
    public boolean setEnabled(boolean enable) {
        check();
        enabled = enable;
        return true;
    }

    public void dispose() {
        check();
        disposed = true;
    }

    void check() {
        if (disposed) {
            throw new IllegalStateException("MediaStreamTrack has been disposed.");
        }
    }
}
