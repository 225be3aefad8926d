/*
 * Runs an EGL / OpenGL ES 2 render loop on its own thread, drawing into a Flutter SurfaceTexture.
 * RenderHost owns the texture entry and a RenderThread, which reaches back to the host only
 * through a weak reference to get the renderer and the texture. setRenderer starts the thread.
 * pause, resume, queueEvent and finish change a volatile flag or a synchronized list, then notify
 * pauseLock to wake the loop. The loop runs queued events ahead of frames, blocks while paused,
 * and tears EGL down once finished. destroy stops the thread and releases the texture 100 ms later
 * on the scheduler from MainSchedulerHolder.
 */
package app.gl;

import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import io.flutter.view.TextureRegistry;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

import app.scheduler.MainSchedulerHolder;

import org.cocos2dx.iklib.Cocos2dxRenderer;
import org.cocos2dx.iklib.SpineEventManager;

public class RenderHost {

    public RenderHost(TextureRegistry.SurfaceTextureEntry textureEntry, final int width, final int height) {
        this.textureEntry = textureEntry;
        surfaceTexture = textureEntry.surfaceTexture();
        // selfRef is set by its field initializer, which runs before this constructor body, so it
        // is non-null here even though it is declared further down.
        renderThread = new RenderThread(selfRef, width, height);
    }

    public RenderThread renderThread;

    public SurfaceTexture surfaceTexture;

    public TextureRegistry.SurfaceTextureEntry textureEntry;

    private void releaseTexture() {
        if (textureEntry != null) {
            textureEntry.release();
            textureEntry = null;
        }
    }

    public boolean destroy() {
        // finish only flags the thread and wakes it, and does not wait for it. The loop may still
        // be tearing down its EGL surface on the texture when this method returns.
        renderThread.finish();
        // With the thread reference gone, pause, resume and queueEvent become no-ops.
        renderThread = null;
        MainSchedulerHolder.getScheduler().createWorker().schedule(this::releaseTexture, 100L, TimeUnit.MILLISECONDS);
        // Always returns false.
        return false;
    }

    public void pause() {
        if (renderThread != null) {
            renderThread.setPaused(true);
        }
    }

    public void queueEvent(final Runnable r) {
        if (renderThread != null) {
            renderThread.queueEvent(r);
        }
    }

    public void resume() {
        if (renderThread != null) {
            renderThread.setPaused(false);
        }
    }

    /**
     * Shared by every RenderHost in the process: each RenderThread holds it for the whole of its
     * run.
     */
    public static final Object lock = new Object();

    public static class RenderThread extends Thread {
        /**
         * Starts true in the constructor, so a new thread sets up EGL and then waits without
         * drawing until setPaused(false).
         */
        public volatile boolean paused;

        public volatile boolean finished;
        /**
         * Weak, so the thread does not keep the host alive; each use re-reads it and skips the
         * work when it has been collected.
         */
        public WeakReference<RenderHost> hostRef;
        public int width, height;
        public List<Runnable> eventQueue;

        public RenderThread(WeakReference<RenderHost> hostRef, int width, int height) {
            paused = true;
            // Synchronized because other threads add to it while the render thread removes from
            // it.
            eventQueue = Collections.synchronizedList(new ArrayList<>());
            this.hostRef = hostRef;
            this.width = width;
            this.height = height;
        }

        public EGL10 egl;
        public EGLDisplay eglDisplay;
        public EGLConfig eglConfig;
        public EGLContext eglContext;
        public EGLSurface eglSurface;
        public GL gl;

        public final void makeCurrent() {
            // Skips the rebind when this context and draw surface are already current. Otherwise
            // it rebinds them and throws if that fails.
            if (eglContext.equals(egl.eglGetCurrentContext()) && eglSurface.equals(egl.eglGetCurrentSurface(EGL10.EGL_DRAW))) {
                return;
            }
            checkEglError();
            if (!egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
                throw new RuntimeException("eglMakeCurrent failed " + GLUtils.getEGLErrorString(egl.eglGetError()));
            }
            checkEglError();
        }

        public final void checkEglError() {
            // eglGetError also resets the pending error to EGL_SUCCESS, so calling this clears any
            // earlier error state.
            final int error = egl.eglGetError();
            if (error != EGL10.EGL_SUCCESS) {
                new StringBuilder().append("EGL error = 0x").append(Integer.toHexString(error));
            }
        }

        public final EGLConfig chooseEglConfig() {
            int[] configsCount = new int[1];
            EGLConfig[] configs = new EGLConfig[1];
            int[] configSpec = buildConfigAttribs();

            // Asks for at most one matching config. It throws if the call itself fails, and
            // returns null if it succeeds with zero matches.
            if (!egl.eglChooseConfig(eglDisplay, configSpec, configs, 1, configsCount)) {
                throw new IllegalArgumentException("eglChooseConfig failed " + GLUtils.getEGLErrorString(egl.eglGetError()));
            } else if (configsCount[0] > 0) {
                return configs[0];
            }
            return null;
        }

        public final int[] buildConfigAttribs() {
            // Requests 8 bits each for red, green, blue and alpha, with no depth or stencil
            // buffer. The list must end with EGL_NONE.
            return new int[]{
                    EGL10.EGL_RENDERABLE_TYPE, 4,
                    EGL10.EGL_RED_SIZE, 8,
                    EGL10.EGL_GREEN_SIZE, 8,
                    EGL10.EGL_BLUE_SIZE, 8,
                    EGL10.EGL_ALPHA_SIZE, 8,
                    EGL10.EGL_DEPTH_SIZE, 0,
                    EGL10.EGL_STENCIL_SIZE, 0,
                    EGL10.EGL_NONE};
        }

        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
            // 12440 is EGL_CONTEXT_CLIENT_VERSION; requests an OpenGL ES 2 context
            int[] attrib_list = new int[]{
                    12440, 2,
                    EGL10.EGL_NONE
            };
            return egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attrib_list);
        }

        public boolean createSurface() {
            if (egl == null) {
                throw new RuntimeException("egl not initialized");
            }
            if (eglDisplay == null) {
                throw new RuntimeException("eglDisplay not initialized");
            }
            if (eglConfig == null) {
                throw new RuntimeException("eglConfig not initialized");
            }

            // Any earlier surface is unbound and destroyed first. If the host has been collected,
            // eglSurface is then left null and this returns false.
            destroySurface();

            RenderHost host = hostRef.get();
            if (host != null) {
                try {
                    eglSurface = egl.eglCreateWindowSurface(eglDisplay, eglConfig, host.surfaceTexture, null);
                } catch (IllegalArgumentException e) {
                    return false;
                }
            }

            if (eglSurface == null || eglSurface == EGL10.EGL_NO_SURFACE) {
                // Clears the pending EGL error so that it does not surface on a later check.
                egl.eglGetError();
                return false;
            }

            if (!egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
                new StringBuilder().append("eglMakeCurrent failed ").append(GLUtils.getEGLErrorString(egl.eglGetError()));
                return false;
            }
            return true;
        }

        public final void destroySurface() {
            if (eglSurface != null && eglSurface != EGL10.EGL_NO_SURFACE) {
                // Unbinds the context before destroying the surface, so the surface being
                // destroyed is never current.
                egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                egl.eglDestroySurface(eglDisplay, eglSurface);
                eglSurface = null;
            }
        }

        public void finish() {
            // Teardown happens on the render thread itself: the loop sees this flag, exits and
            // calls terminateEgl.
            finished = true;
            synchronized (pauseLock) {
                pauseLock.notifyAll();
            }
        }

        public final void terminateEgl() {
            // Order matters: surface first, which also unbinds the context, then the context, then
            // the display.
            destroySurface();
            egl.eglDestroyContext(eglDisplay, eglContext);
            eglContext = null;
            egl.eglTerminate(eglDisplay);
            eglDisplay = null;
        }

        public final void renderLoop() {
            // Returns at once if finish came before the thread got here, so EGL is never
            // initialized.
            if (finished) return;

            initEgl();
            GL10 gl10 = (GL10) gl;
            RenderHost host = hostRef.get();
            if (host != null) {
                // Assumes the host's renderer is a Cocos2dxRenderer. The size is passed before
                // onSurfaceCreated, which runs once per loop.
                Cocos2dxRenderer renderer = (Cocos2dxRenderer) getRenderer(host);
                renderer.setScreenWidthAndHeight(width, height);
                getRenderer(host).onSurfaceCreated(gl10, eglConfig);
            }

            Runnable event = null;

            while (!finished) {
                makeCurrent();
                event = null;
                // Takes at most one event per pass and loops back, so the queue is drained before
                // any frame is drawn or any wait. Events run even while paused.
                if (!eventQueue.isEmpty()) {
                    event = eventQueue.remove(0);
                }

                if (event != null) {
                    event.run();
                    continue;
                }

                // The wait re-checks its condition under pauseLock; setPaused, queueEvent and
                // finish all notify, and the loop re-checks everything after waking.
                if (paused) {
                    synchronized (pauseLock) {
                        try {
                            // Waits only if nothing changed since the unsynchronized check. A
                            // finish or event that arrived in between is not slept through.
                            if (paused && !finished && eventQueue.isEmpty()) {
                                pauseLock.wait();
                            }
                        } catch (InterruptedException ignored) {
                        }
                    }
                    continue;
                }

                // Re-read every frame. If the host is gone, no frame is drawn but the buffers are
                // still swapped.
                host = hostRef.get();
                if (host != null) {
                    getRenderer(host).onDrawFrame(gl10);
                }

                egl.eglSwapBuffers(eglDisplay, eglSurface);
            }
            terminateEgl();
        }

        public final void initEgl() {

            // Order: display, initialize, config, context, surface, then binding. Each failure
            // except the surface throws, and the error propagates to run.
            this.egl = (EGL10) EGLContext.getEGL();
            eglDisplay = this.egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

            if (eglDisplay == EGL10.EGL_NO_DISPLAY) {
                throw new RuntimeException("eglGetDisplay failed " + GLUtils.getEGLErrorString(this.egl.eglGetError()));
            }

            int[] version = new int[2];
            if (!this.egl.eglInitialize(eglDisplay, version)) {
                throw new RuntimeException("eglInitialize failed " + GLUtils.getEGLErrorString(this.egl.eglGetError()));
            }

            eglConfig = chooseEglConfig();
            if (eglConfig == null) {
                throw new RuntimeException("eglConfig not initialized");
            }

            eglContext = createContext(this.egl, eglDisplay, eglConfig);
            createSurface();

            if (!this.egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
                throw new RuntimeException("eglMakeCurrent failed " + GLUtils.getEGLErrorString(this.egl.eglGetError()));
            }
            gl = eglContext.getGL();
        }

        public void setPaused(boolean paused) {
            // The volatile write comes before the notify, so a woken loop reads the new value.
            this.paused = paused;
            synchronized (pauseLock) {
                pauseLock.notifyAll();
            }
        }

        public void queueEvent(Runnable r) {
            if (r == null) {
                // Null is rejected here because the loop treats a null event as an empty queue.
                throw new IllegalArgumentException("r must not be null");
            }
            eventQueue.add(r);
            synchronized (pauseLock) {
                pauseLock.notifyAll();
            }
        }

        /**
         * One lock object per thread; all waits and wakeups of the loop go through it.
         */
        public final Object pauseLock = new Object();

        @Override
        public void run() {
            // only one render thread may run at a time
            synchronized (getLock()) {
                try {
                    renderLoop();
                } catch (Exception ignored) {
                } finally {
                    // Posted in finally whether the loop ended normally or threw, while this
                    // thread still holds the shared lock. Exceptions from the loop are swallowed.
                    SpineEventManager.ins().postEvent(2);
                }
            }
        }
    }


    public GLSurfaceView.Renderer renderer;
    /**
     * The weak reference handed to RenderThread, so the thread never holds the host strongly.
     */
    public final WeakReference<RenderHost> selfRef = new WeakReference<>(this);

    public static Object getLock() {
        return lock;
    }

    public static GLSurfaceView.Renderer getRenderer(RenderHost renderHost) {
        return renderHost.renderer;
    }

    public static SurfaceTexture getSurfaceTexture(RenderHost renderHost) {
        return renderHost.surfaceTexture;
    }

    /**
     * The render thread starts here, once it has a renderer to draw with.
     */
    public void setRenderer(GLSurfaceView.Renderer renderer) {
        // Assigned before start, so the new thread is guaranteed to see the renderer. Thread.start
        // throws IllegalThreadStateException on a second call, so this can succeed only once per
        // host.
        this.renderer = renderer;
        renderThread.start();
    }

}
