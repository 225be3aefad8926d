// Stand-in for com.zego.ve_gl.EglBase, ZEGO's copy of WebRTC's EGL helper in its unpublished
// sample code (not on Maven Central): an EGL context with at most one window surface, made
// current on the calling thread. create gives the EGL14 kind.
package com.zego.ve_gl;

import android.opengl.EGL14;
import android.view.Surface;

public abstract class EglBase {
    /** A context to share with; the app passes none. */
    public interface Context {
    }

    // EGL_RECORDABLE_ANDROID: surfaces of this config can feed a video encoder.
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    public static final int[] CONFIG_RECORDABLE = {
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL_RECORDABLE_ANDROID, 1,
            EGL14.EGL_NONE
    };

    public static EglBase create(Context sharedContext, int[] configAttributes) {
        return new EglBase14(configAttributes);
    }

    public abstract void createSurface(Surface surface);

    public abstract boolean hasSurface();

    public abstract void makeCurrent();

    public abstract void detachCurrent();

    public abstract void releaseSurface();

    public abstract void swapBuffers();

    public abstract void release();
}
