/*
 * start, renderTexture and stop must run on one thread, because eglMakeCurrent binds the context
 * to its calling thread and every GL call needs it current. start builds the display, config,
 * context and surface in that order, and undoes its work through stop on any failure after the
 * display. renderTexture does nothing until start fully succeeded and the program linked. stop
 * resets every handle, so start may run again.
 */
package com.quavatro.gift.video.player;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import app.log2.IKLog;

/**
 * Draws the gift video's frames onto the display surface, on the player's thread: an EGL14
 * context and window surface made in {@link #start}, then each frame of the reader's OES texture
 * drawn with its alpha. A gift frame holds the picture in its left half and its alpha (as grey) in
 * its right half; the drawn pixel is the picture's colour at that alpha, premultiplied.
 * {@code renderTexture(-1)} draws the last, empty frame. Where no EGL display or context can be had,
 * nothing is drawn and the player runs on without a picture.
 */
class VideoGiftRender {
    private static final String TAG = "VideoGiftRender";

    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n"
                    + "attribute vec2 aTexCoord;\n"
                    + "varying vec2 vTexCoord;\n"
                    + "void main() {\n"
                    + "  gl_Position = aPosition;\n"
                    + "  vTexCoord = aTexCoord;\n"
                    + "}\n";

    /**
     * The x * 0.5 maps u from 0..1 onto the left half and + 0.5 onto the right, e.g. u = 0.4 reads
     * colour at 0.2 and alpha at 0.7; a colour (1, 0.5, 0) with grey 0.5 comes out as (0.5, 0.25,
     * 0, 0.5).
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n"
                    + "precision mediump float;\n"
                    + "varying vec2 vTexCoord;\n"
                    + "uniform samplerExternalOES sTexture;\n"
                    + "void main() {\n"
                    + "  vec3 color = texture2D(sTexture, vec2(vTexCoord.x * 0.5, vTexCoord.y)).rgb;\n"
                    + "  float alpha = texture2D(sTexture, vec2(vTexCoord.x * 0.5 + 0.5, vTexCoord.y)).r;\n"
                    + "  gl_FragColor = vec4(color * alpha, alpha);\n"
                    + "}\n";

    /** x, y, u, v of a quad over the whole surface; the video's rows run top down. */
    private static final float[] QUAD = {
            -1f, -1f, 0f, 1f,
            1f, -1f, 1f, 1f,
            -1f, 1f, 0f, 0f,
            1f, 1f, 1f, 0f,
    };

    /**
     * The EGL_NO_ values mark a handle as absent; ready and stop test against them.
     */
    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLContext context = EGL14.EGL_NO_CONTEXT;
    private EGLSurface surface = EGL14.EGL_NO_SURFACE;
    /**
     * Zero means no program: not made yet, failed to build, or deleted by stop.
     */
    private int program;
    private int width;
    private int height;
    /**
     * Sixteen floats in a direct buffer of native order, as GL reads it; put leaves the position
     * at the end, so renderTexture sets it before each pointer call.
     */
    private final FloatBuffer quad = ByteBuffer.allocateDirect(QUAD.length * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer().put(QUAD);

    public void start(Surface target, int width, int height) {
        this.width = width;
        this.height = height;
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        if (display == null || display == EGL14.EGL_NO_DISPLAY
                || !EGL14.eglInitialize(display, version, 0, version, 1)) {
            IKLog.warn(TAG, "no EGL display: frames are not drawn");
            // A null display is stored as EGL_NO_DISPLAY, so ready and stop, which compare against
            // that value, treat it as absent.
            display = EGL14.EGL_NO_DISPLAY;
            return;
        }
        // Asks for 8 bits each of red, green, blue and alpha, ES 2 rendering and a window surface;
        // the alpha bits keep the drawn transparency in the surface.
        int[] attributes = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0)
                || count[0] == 0 || configs[0] == null) {
            IKLog.warn(TAG, "no EGL config: frames are not drawn");
            // The display is already initialized here, so stop is needed to terminate it.
            stop();
            return;
        }
        context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        surface = EGL14.eglCreateWindowSurface(display, configs[0], target,
                new int[]{EGL14.EGL_NONE}, 0);
        // If any one of the three fails, stop cleans up the rest, and it destroys only handles
        // that are set.
        if (context == null || context == EGL14.EGL_NO_CONTEXT || surface == null
                || surface == EGL14.EGL_NO_SURFACE
                || !EGL14.eglMakeCurrent(display, surface, surface, context)) {
            IKLog.warn(TAG, "no EGL context or surface: frames are not drawn");
            stop();
            return;
        }
        // If building the program fails, it stays 0: the context is kept but ready is false, so no
        // frame is drawn.
        program = createProgram();
    }

    private boolean ready() {
        return display != EGL14.EGL_NO_DISPLAY && surface != EGL14.EGL_NO_SURFACE && program != 0;
    }

    /** Draws the frame in {@code textureId}, or an empty frame for -1, and shows it. */
    public void renderTexture(int textureId) {
        if (!ready()) {
            return;
        }
        GLES20.glViewport(0, 0, width, height);
        // Clears to transparent black, so the -1 frame is fully transparent.
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (textureId >= 0) {
            GLES20.glUseProgram(program);
            int position = GLES20.glGetAttribLocation(program, "aPosition");
            int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
            quad.position(0);
            // The stride of 16 bytes is one vertex of four floats; position 0 feeds x, y and
            // position 2 feeds u, v.
            GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad);
            GLES20.glEnableVertexAttribArray(position);
            quad.position(2);
            GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, quad);
            GLES20.glEnableVertexAttribArray(texCoord);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            // The reader's texture is bound as an external OES texture on unit 0, where the
            // shader's samplerExternalOES reads.
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sTexture"), 0);
            // Four vertices as a triangle strip give two triangles covering the surface.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glDisableVertexAttribArray(position);
            GLES20.glDisableVertexAttribArray(texCoord);
        }
        // Swapped also for -1, so the cleared frame is shown.
        EGL14.eglSwapBuffers(display, surface);
    }

    public void stop() {
        if (display != EGL14.EGL_NO_DISPLAY) {
            if (program != 0) {
                // Deleting the program needs the context current, so it comes before the context
                // is released below.
                GLES20.glDeleteProgram(program);
                program = 0;
            }
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (surface != null && surface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(display, surface);
            }
            if (context != null && context != EGL14.EGL_NO_CONTEXT) {
                EGL14.eglDestroyContext(display, context);
            }
            EGL14.eglTerminate(display);
        }
        // Reset even when no display was had, so a later ready is false and start begins afresh.
        display = EGL14.EGL_NO_DISPLAY;
        context = EGL14.EGL_NO_CONTEXT;
        surface = EGL14.EGL_NO_SURFACE;
    }

    private static int createProgram() {
        int vertex = compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragment = compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
        if (vertex == 0 || fragment == 0) {
            return 0;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        // On a failed link the program is deleted and 0 returned, which leaves ready false.
        if (linked[0] == 0) {
            IKLog.warn(TAG, "program not linked: %s", GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            IKLog.warn(TAG, "shader not compiled: %s", GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }
}
