/*
 * Owns one EGL display, config and context, plus the surfaces drawn with them, for rendering with
 * GLES20 calls. initGLContext or initSharedGLContext must run first, because every later method
 * reads the m_EglDisplay, m_EglConfig and m_EglContext fields they set. addSurface creates either
 * an off-screen pbuffer or a window surface and keeps it in a field, and activateOurGLContext
 * binds the context to the window surface if there is one, else to the pbuffer. createEGLSurface,
 * makeThisToCurrent, presentToThis and releaseThisSurface do the same work for surfaces the caller
 * holds. releaseSurface and then releaseContext tear this down, and the texture helpers need the
 * context current on the calling thread.
 */
package com.quavatro.gift.video.player;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.view.SurfaceHolder;

public class PGGLContextManagerGL14 {
    private static final int EGL_RECORDABLE_ANDROID = 12610;
    private static String LOG_TAG = "PGGLContextManager";
    private EGLConfig m_EglConfig;
    private EGLContext m_EglContext;
    private EGLDisplay m_EglDisplay;
    private EGLSurface m_EglPBSurface;
    private EGLSurface m_ViewSurface;
    /**
     * Output arrays for EGL calls: eglChooseConfig writes at most one config here, because the
     * array length is 1, and stores the count in m_aEglNumConfig; eglInitialize writes two version
     * numbers into indices 0 and 1 of m_aEglVersion.
     */
    private EGLConfig[] m_aEglConfigs = new EGLConfig[1];
    private int[] m_aEglNumConfig = new int[1];
    private int[] m_aEglVersion = new int[2];
    /**
     * Attribute list for eglCreateContext; both init methods set index 1 to 2 before each create
     * call.
     */
    private int[] m_aContextAttribList = new int[]{12440, 2, 12344};
    /**
     * Attribute list used only by addSurface when it is given no holder.
     */
    private int[] m_aPbufferAttribList = new int[]{12375, 1280, 12374, 720, 12344};
    /**
     * Attribute list handed to eglChooseConfig in both init methods.
     */
    private int[] m_aEglAttrib = new int[]{12339, 1, 12352, 4, 12324, 8, 12323, 8, 12322, 8, 12321, 8, 12344};

    /**
     * Reads eglGetError, which also resets EGL's pending error, and returns nothing to the caller
     * whatever the code is.
     */
    private void checkEglError() {
        int err = EGL14.eglGetError();
        if (err != 12288) {
            new StringBuilder().append("EGL error = 0x").append(Integer.toHexString(err));
        }
    }

    private void checkGlError() {
        int err = GLES20.glGetError();
        if (err != 0) {
            new StringBuilder().append("GL error = 0x").append(Integer.toHexString(err));
        }
    }

    /**
     * Gets the default display, initializes it, picks the first matching config and creates a
     * context that shares with nothing, filling the m_Egl fields. Each step runs even when an
     * earlier one failed, so after a failure the fields can hold EGL_NO_DISPLAY or EGL_NO_CONTEXT.
     */
    public void initGLContext(int androidVersion) {
        StringBuilder stringBuilder;
        this.m_EglDisplay = EGL14.eglGetDisplay(0);
        if (this.m_EglDisplay == EGL14.EGL_NO_DISPLAY) {
            stringBuilder = new StringBuilder();
            stringBuilder.append("eglGetDisplay Error:").append(GLUtils.getEGLErrorString(EGL14.eglGetError()));
        }
        if (!EGL14.eglInitialize(this.m_EglDisplay, this.m_aEglVersion, 0, this.m_aEglVersion, 1)) {
            stringBuilder = new StringBuilder();
            stringBuilder.append("eglInitialize Error:").append(GLUtils.getEGLErrorString(EGL14.eglGetError()));
        }
        if (!EGL14.eglChooseConfig(this.m_EglDisplay, this.m_aEglAttrib, 0, this.m_aEglConfigs, 0, this.m_aEglConfigs.length, this.m_aEglNumConfig, 0)) {
            stringBuilder = new StringBuilder();
            stringBuilder.append("eglChooseConfig Error:").append(GLUtils.getEGLErrorString(EGL14.eglGetError()));
        }
        // Only slot 0 can be filled, since the output array holds one config; if no config
        // matched, this stays null.
        this.m_EglConfig = this.m_aEglConfigs[0];
        int[] attribList = this.m_aContextAttribList;
        this.m_aContextAttribList[1] = 2;
        attribList[1] = 2;
        this.m_EglContext = EGL14.eglCreateContext(this.m_EglDisplay, this.m_EglConfig, EGL14.EGL_NO_CONTEXT, this.m_aContextAttribList, 0);
        // On failure it tries once more with the same attributes and then stops, leaving
        // m_EglContext as EGL_NO_CONTEXT.
        if (this.m_EglContext == EGL14.EGL_NO_CONTEXT) {
            attribList = this.m_aContextAttribList;
            this.m_aContextAttribList[1] = 2;
            attribList[1] = 2;
            this.m_EglContext = EGL14.eglCreateContext(this.m_EglDisplay, this.m_EglConfig, EGL14.EGL_NO_CONTEXT, this.m_aContextAttribList, 0);
            if (this.m_EglContext == EGL14.EGL_NO_CONTEXT) {
                stringBuilder = new StringBuilder();
                stringBuilder.append("eglCreateContext Error:").append(GLUtils.getEGLErrorString(EGL14.eglGetError()));
            }
        }
        checkEglError();
    }

    /**
     * Same setup as initGLContext, except the first create shares objects with otherContext, for
     * example the handle getEglContext returns from another instance.
     */
    public void initSharedGLContext(int androidVersion, EGLContext otherContext) {
        StringBuilder stringBuilder;
        this.m_EglDisplay = EGL14.eglGetDisplay(0);
        if (this.m_EglDisplay == EGL14.EGL_NO_DISPLAY) {
            stringBuilder = new StringBuilder();
            stringBuilder.append("eglGetDisplay Error:").append(GLUtils.getEGLErrorString(EGL14.eglGetError()));
        }
        if (!EGL14.eglInitialize(this.m_EglDisplay, this.m_aEglVersion, 0, this.m_aEglVersion, 1)) {
            stringBuilder = new StringBuilder();
            stringBuilder.append("eglInitialize Error:").append(GLUtils.getEGLErrorString(EGL14.eglGetError()));
        }
        if (!EGL14.eglChooseConfig(this.m_EglDisplay, this.m_aEglAttrib, 0, this.m_aEglConfigs, 0, this.m_aEglConfigs.length, this.m_aEglNumConfig, 0)) {
            stringBuilder = new StringBuilder();
            stringBuilder.append("eglChooseConfig Error:").append(GLUtils.getEGLErrorString(EGL14.eglGetError()));
        }
        this.m_EglConfig = this.m_aEglConfigs[0];
        int[] attribList = this.m_aContextAttribList;
        this.m_aContextAttribList[1] = 2;
        attribList[1] = 2;
        this.m_EglContext = EGL14.eglCreateContext(this.m_EglDisplay, this.m_EglConfig, otherContext, this.m_aContextAttribList, 0);
        if (this.m_EglContext == EGL14.EGL_NO_CONTEXT) {
            attribList = this.m_aContextAttribList;
            this.m_aContextAttribList[1] = 2;
            attribList[1] = 2;
            // The fallback creates a context with no sharing, so objects from otherContext cannot
            // be used in this context.
            this.m_EglContext = EGL14.eglCreateContext(this.m_EglDisplay, this.m_EglConfig, EGL14.EGL_NO_CONTEXT, this.m_aContextAttribList, 0);
            if (this.m_EglContext == EGL14.EGL_NO_CONTEXT) {
                stringBuilder = new StringBuilder();
                stringBuilder.append("eglCreateContext Error:").append(GLUtils.getEGLErrorString(EGL14.eglGetError()));
            }
        }
        checkEglError();
    }

    /**
     * A null holder creates the pbuffer; any other holder gets a window surface. Only one branch
     * runs per call, and a repeat call replaces the stored handle in that field.
     */
    public void addSurface(SurfaceHolder preview) {
        StringBuilder stringBuilder;
        if (preview == null) {
            this.m_EglPBSurface = EGL14.eglCreatePbufferSurface(this.m_EglDisplay, this.m_EglConfig, this.m_aPbufferAttribList, 0);
            if (this.m_EglPBSurface == EGL14.EGL_NO_SURFACE) {
                stringBuilder = new StringBuilder();
                stringBuilder.append("eglCreatePbufferSurface Error:").append(GLUtils.getEGLErrorString(EGL14.eglGetError()));
            }
            return;
        }
        this.m_ViewSurface = EGL14.eglCreateWindowSurface(this.m_EglDisplay, this.m_EglConfig, preview, new int[]{12344}, 0);
        checkEglError();
    }

    /**
     * Creates a window surface that the caller owns and later frees with releaseThisSurface;
     * nothing is stored here. An exception gives null, while an EGL failure gives EGL_NO_SURFACE,
     * so callers must test for both.
     */
    public EGLSurface createEGLSurface(SurfaceHolder surfaceHolder) {
        EGLSurface sfc;
        StringBuilder stringBuilder;
        try {
            sfc = EGL14.eglCreateWindowSurface(this.m_EglDisplay, this.m_EglConfig, surfaceHolder, new int[]{12344}, 0);
            return sfc;
        } catch (Exception exp) {
            stringBuilder = new StringBuilder();
            stringBuilder.append("Exception:").append(exp);
            sfc = null;
        }
        return sfc;
    }

    /**
     * Unbinds the current context first, since EGL does not free a surface at once while it is
     * still current. Then it destroys and nulls whichever stored surfaces exist. Context and
     * display stay, so addSurface can be called again.
     */
    public void releaseSurface() {
        StringBuilder stringBuilder;
        if (!EGL14.eglMakeCurrent(this.m_EglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)) {
            stringBuilder = new StringBuilder();
            stringBuilder.append("eglMakeCurrent release Error:").append(EGL14.eglGetError());
        }
        if (this.m_EglPBSurface != null) {
            if (!EGL14.eglDestroySurface(this.m_EglDisplay, this.m_EglPBSurface)) {
                stringBuilder = new StringBuilder();
                stringBuilder.append("eglDestroySurface Error:").append(GLUtils.getEGLErrorString(EGL14.eglGetError()));
            }
            this.m_EglPBSurface = null;
        }
        if (this.m_ViewSurface != null) {
            if (!EGL14.eglDestroySurface(this.m_EglDisplay, this.m_ViewSurface)) {
                stringBuilder = new StringBuilder();
                stringBuilder.append("eglDestroySurface Error:").append(EGL14.eglGetError());
            }
            this.m_ViewSurface = null;
        }
    }

    /**
     * Unbinds only when both a display and a pbuffer exist; with only a window surface from
     * addSurface, it does nothing.
     */
    public void deactivateOurGLContext() {
        if (!(this.m_EglDisplay == null || this.m_EglPBSurface == null)) {
            if (!EGL14.eglMakeCurrent(this.m_EglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("eglMakeCurrent Error:").append(GLUtils.getEGLErrorString(EGL14.eglGetError()));
            }
        }
    }

    /**
     * Prefers the window surface; without one it binds the pbuffer, which stays null unless
     * addSurface(null) ran. EGL binds a context per thread, so call this on the thread that issues
     * the GL calls.
     */
    public void activateOurGLContext() {
        StringBuilder stringBuilder;
        if (this.m_ViewSurface == null) {
            if (!EGL14.eglMakeCurrent(this.m_EglDisplay, this.m_EglPBSurface, this.m_EglPBSurface, this.m_EglContext)) {
                stringBuilder = new StringBuilder();
                stringBuilder.append("eglMakeCurrent Error:").append(GLUtils.getEGLErrorString(EGL14.eglGetError()));
            }
        } else if (!EGL14.eglMakeCurrent(this.m_EglDisplay, this.m_ViewSurface, this.m_ViewSurface, this.m_EglContext)) {
            stringBuilder = new StringBuilder();
            stringBuilder.append("eglMakeCurrent Error:").append(GLUtils.getEGLErrorString(EGL14.eglGetError()));
        }
    }

    /**
     * Binds this context to a caller-owned surface, such as one from createEGLSurface, using it
     * for both draw and read.
     */
    public void makeThisToCurrent(EGLSurface surface) {
        StringBuilder stringBuilder;
        try {
            if (!EGL14.eglMakeCurrent(this.m_EglDisplay, surface, surface, this.m_EglContext)) {
                stringBuilder = new StringBuilder();
                stringBuilder.append("eglMakeCurrent Error:").append(GLUtils.getEGLErrorString(EGL14.eglGetError()));
            }
        } catch (Exception exp) {
            stringBuilder = new StringBuilder();
            stringBuilder.append("makeThisToCurrent Exception:").append(exp);
        }
    }

    /**
     * Swaps only the stored window surface; with only a pbuffer there is nothing to show, so the
     * call is skipped.
     */
    public void presentSurface() {
        if (this.m_ViewSurface != null) {
            EGL14.eglSwapBuffers(this.m_EglDisplay, this.m_ViewSurface);
            checkEglError();
        }
    }

    public void presentToThis(EGLSurface surface) {
        if (surface != null) {
            EGL14.eglSwapBuffers(this.m_EglDisplay, surface);
            checkEglError();
        }
    }

    /**
     * Unbinds whatever is current on this thread before destroying, so activateOurGLContext or
     * makeThisToCurrent must run again before more GL work. The result of the unbind is not
     * checked.
     */
    public void releaseThisSurface(EGLSurface surface) {
        if (surface != null) {
            EGL14.eglMakeCurrent(this.m_EglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (!EGL14.eglDestroySurface(this.m_EglDisplay, surface)) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("eglDestroySurface Error:").append(EGL14.eglGetError());
            }
        }
    }

    /**
     * Unbinds, destroys the context, terminates the display and nulls both fields; after this an
     * init method must run again. Surface handles still held in fields are not nulled here, so
     * releaseSurface belongs before this call.
     */
    public void releaseContext() {
        StringBuilder stringBuilder;
        if (!EGL14.eglMakeCurrent(this.m_EglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)) {
            stringBuilder = new StringBuilder();
            stringBuilder.append("eglMakeCurrent Release Error:").append(GLUtils.getEGLErrorString(EGL14.eglGetError()));
        }
        if (!EGL14.eglDestroyContext(this.m_EglDisplay, this.m_EglContext)) {
            stringBuilder = new StringBuilder();
            stringBuilder.append("eglDestroyContext Error:").append(GLUtils.getEGLErrorString(EGL14.eglGetError()));
        }
        if (this.m_EglDisplay != null) {
            EGL14.eglTerminate(this.m_EglDisplay);
            this.m_EglDisplay = null;
        }
        this.m_EglContext = null;
    }

    /**
     * Needs a current context. Generates one texture name, binds it to target 36197, sets four
     * parameters on it and leaves it bound, the same setup VideoGiftReader.createTexture uses. GL
     * never generates 0 as a name, so a result of 0 or less throws.
     */
    public int createGLExtTexture() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        checkGlError();
        int texId = textures[0];
        if (texId > 0) {
            GLES20.glBindTexture(36197, texId);
            checkGlError();
            GLES20.glTexParameterf(36197, 10241, 9729.0f);
            GLES20.glTexParameterf(36197, 10240, 9729.0f);
            GLES20.glTexParameteri(36197, 10242, 33071);
            GLES20.glTexParameteri(36197, 10243, 33071);
            checkGlError();
            return texId;
        }
        throw new RuntimeException("invalid GL texture id generated");
    }

    public void deleteGLExtTexture(int texId) {
        // Selects texture unit 33984 before deleting; GL ignores a name that is not a texture.
        GLES20.glActiveTexture(33984);
        GLES20.glDeleteTextures(1, new int[]{texId}, 0);
        checkGlError();
    }

    /**
     * Handle to pass as otherContext to initSharedGLContext; null after releaseContext.
     */
    public EGLContext getEglContext() {
        return this.m_EglContext;
    }

    /**
     * Unbinds only; unlike releaseSurface, it keeps every surface.
     */
    public void releaseCurSurface() {
        StringBuilder stringBuilder;
        if (!EGL14.eglMakeCurrent(this.m_EglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)) {
            stringBuilder = new StringBuilder();
            stringBuilder.append("eglMakeCurrent Release Error:").append(GLUtils.getEGLErrorString(EGL14.eglGetError()));
        }
    }
}
