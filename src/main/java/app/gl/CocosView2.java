/*
 * Bridges a cocos2d-x helper to a Flutter texture. The constructor initializes the helper and
 * builds a RenderHost drawing into the texture at 720x1080, and setting the renderer starts its
 * render thread. Helper callbacks pause drawing or hop to the main looper through mainHandler.
 * Work for the native side is queued onto the GL thread through runOnGLThread, which drops it when
 * no RenderHost exists. destroy tears down the host and the helper and drops the context.
 */
package app.gl;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import io.flutter.view.TextureRegistry;

import java.util.List;

import rx.functions.Action1;

import org.cocos2dx.iklib.Cocos2dxHelper;
import org.cocos2dx.iklib.Cocos2dxRenderer;
import org.cocos2dx.iklib.SpineEventManager;
import org.cocos2dx.iklib.SpineHeadEntity;

public class CocosView2 implements Cocos2dxHelper.Cocos2dxHelperListener {
    public Handler mainHandler;
    public Context context;

    static {
        try {
            // Runs once when the class loads; a load failure is printed and swallowed, so the
            // class still loads and construction proceeds.
            System.loadLibrary("c0c02x");
        } catch (Exception | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    public TextureRegistry.SurfaceTextureEntry textureEntry;
    public RenderHost renderHost = null;
    public Action1<String> callback;

    public CocosView2(Context context, TextureRegistry.SurfaceTextureEntry textureEntry) {
        this.context = context;
        mainHandler = new Handler(Looper.getMainLooper());
        this.textureEntry = textureEntry;
        initRenderer();
    }

    private void notifyCallback(String animationName) {
        if (callback == null) return;
        callback.call(animationName);
    }

    private void postSpineEvent(String name, List<SpineHeadEntity> entities) {
        // Runs on the GL thread when reached through postSpineEventOnGL. Clearing the paused flag
        // lets the loop draw frames after the event is handled.
        resume();
        SpineEventManager.ins().postEvent(1, name, entities);
    }

    @Override
    public void animComplete(String animationName) {
        new StringBuilder().append("Cocos2dxView animComplete ").append(animationName);
        // Each finished animation stops frame drawing. The listener callback is then delivered on
        // the main looper, not on the calling thread.
        pause();
        mainHandler.post(() -> notifyCallback(animationName));
    }

    @Override
    public void log(String message) {
        new StringBuilder().append("Cocos2dxView log ").append(message);
        mainHandler.post(() -> logNative(message));
    }

    private void pauseDelayed() {
        runOnGLThread(this::pause);
    }

    public static void notifyStopped(){
        SpineEventManager.ins().postEvent(3);
    }

    public void restartRender() {
        // The stop notice goes to the GL thread first. The pause is queued 200 ms later from the
        // main looper, so it lands behind that notice and anything queued meanwhile.
        runOnGLThread(CocosView2::notifyStopped);
        mainHandler.postDelayed(this::pauseDelayed, 200L);
    }

    public void destroy(){
        if (renderHost != null) {
            renderHost.destroy();
        }
        // The host is destroyed before the helper is uninitialized. The field is cleared
        // afterwards, which turns pause, resume and runOnGLThread into no-ops.
        Cocos2dxHelper.uninit(this);
        if (renderHost != null) {
            renderHost = null;
        }
        context = null;
    }

    @Override
    public void showDialog(String pTitle, String pMessage) {
        new StringBuilder().append("Cocos2dxView showDialog ").append(pTitle).append(" ").append(pMessage);
    }

    public final void initRenderer() {
        // The helper is initialized before renderHost exists, so helper callbacks arriving in
        // between find renderHost null and are ignored.
        Cocos2dxHelper.init(context, this);
        renderHost = new RenderHost(textureEntry, 720, 1080);
        // Starts the render thread, which begins paused. Frames are drawn only after resume.
        renderHost.setRenderer(new Cocos2dxRenderer());
    }

    public static void logNative(final String message) {
        new StringBuilder().append("cocoslog from C++ ").append(message);
    }

    public void pause() {
        if (renderHost != null) {
            renderHost.pause();
        }
    }

    public void resume() {
        if (renderHost != null) {
            renderHost.resume();
        }
    }

    public void resumeOnGLThread() {
        runOnGLThread(this::resume);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    public void runOnGLThread(final Runnable r) {
        new StringBuilder().append("Cocos2dxView runOnGLThread ").append(renderHost != null);
        // Without a host the runnable is silently dropped and never runs.
        if (renderHost == null) return;
        renderHost.queueEvent(r);
    }

    public void postSpineEventOnGL(String name, List<SpineHeadEntity> entities) {
        runOnGLThread(() -> postSpineEvent(name, entities));
    }

    public void setCallback(Action1<String> callback) {
        this.callback = callback;
    }
}
