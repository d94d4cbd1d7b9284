// Stand-in for org.webrtc.EglBase (stream-webrtc-android): holds no real EGL context.
package org.webrtc;

public interface EglBase {
    interface Context {
    }

    class ConfigBuilder {
        public int[] createConfigAttributes() {
            return new int[] {0x3038}; // EGL_NONE
        }
    }

    /**
     * Both arguments are ignored here, while the library builds a real EGL context from them.
     */
    static EglBase create(Context sharedContext, int[] configAttributes) {
        Context context = new Context() {
        };
        return new EglBase() {
            public Context getEglBaseContext() {
                return context;
            }

            public void release() {
            }
        };
    }

    Context getEglBaseContext();

    void release();
}
