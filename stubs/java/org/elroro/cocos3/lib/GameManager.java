// Stand-in for org.elroro.cocos3.lib.GameManager, the Cocos Creator 3 engine's game host (the
// engine's com.cocos.lib renamed; its Java side and native libwtcocos can't be had here). It makes
// the game's surface and follows the view's lifecycle; the engine, which would start the game on
// that surface and take its input, is not there, so the surface stays empty and no input is taken.
package org.elroro.cocos3.lib;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;

public class GameManager {
    private final Activity activity;
    private final IOnGameManagerActivityCall call;

    public SurfaceView mSurfaceView;
    public boolean mDestroyed;

    public GameManager(Activity activity, IOnGameManagerActivityCall call) {
        this.activity = activity;
        this.call = call;
    }

    public void onCreate(Bundle savedInstanceState, boolean fullScreen, boolean translucent) {
        mSurfaceView = new SurfaceView(activity);
        if (translucent) {
            mSurfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        }
        mDestroyed = false;
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
        mDestroyed = true;
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onTrimMemory(int level) {
    }

    public void onWindowFocusChanged(boolean hasFocus) {
    }

    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }
}
