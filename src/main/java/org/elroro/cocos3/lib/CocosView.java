/*
 * Hosts a native game surface inside a FrameLayout and drives it from an outside lifecycle. The
 * constructor builds the GameManager, runs native setup and subscribes to the lifecycle and
 * component callbacks. On lifecycle create it registers the helpers and adds the game surface and
 * a loading-colour background, which onGameInit later removes. Later lifecycle, input, focus and
 * memory events are forwarded to GameManager. Teardown runs through either onDestroy or
 * disposeByHandIfOk, and both unsubscribe.
 */
package org.elroro.cocos3.lib;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import java.lang.reflect.Field;

public class CocosView extends FrameLayout implements DefaultLifecycleObserver, ComponentCallbacks2 {
    private static final String _TAG = "CocosView";
    private CocosVideoHelper mVideoHelper = null;
    private CocosSensorHandler mSensorHandler;
    private CocosOrientationHelper mOrientationHelper = null;

    private CocosViewConfig mConfig;

    public SurfaceView svBg;
    private Activity mActivity;

    private GameManager mGameManager;

    /**
     * config and its lifecycleProvider must be non-null, because init reads them at once; the
     * native library must already be loaded through onLoadNativeLibraries before this runs.
     */
    public CocosView(Activity activity,CocosViewConfig config) {
        super(activity);
        this.mActivity = activity;
        this.mConfig = config;
        init();
    }

    private void init(){
        //提前创建好GameManager以免生命周期不同步
        mGameManager = new GameManager(mActivity, mConfig.call);

        // The intent extra is written before onCreateNative and GameManager.onCreate, so both
        // calls see it while they run.
        mActivity.getIntent().putExtra("android.app.lib_name","wtcocos");
        onCreateNative(mActivity.getApplicationContext());
        mGameManager.onCreate(null, false, mConfig.translucentBg);
        // A lifecycle that is already past CREATED replays onCreate (and onStart/onResume if
        // reached) synchronously here, so those callbacks can run inside this constructor.
        mConfig.lifecycleProvider.getLifecycle().addObserver(this);
        mActivity.registerComponentCallbacks(this);
    }

    /**
     * Added after the game surface in initView, so it comes later in this layout's child order;
     * onGameInit removes it.
     */
    private void initSvBg() {
        svBg = new SurfaceView(mActivity);
        svBg.setZOrderOnTop(false);
        svBg.setZOrderMediaOverlay(false);
        svBg.setBackgroundColor(0);
        svBg.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        svBg.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {

            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                Canvas canvas = holder.lockCanvas();
                // loadingBgColor holds hex digits without '#': "FF000000" gives opaque black, and
                // "336699" gives alpha 255 with that RGB. A null or malformed value makes
                // parseColor throw.
                int color = Color.parseColor('#' + mConfig.loadingBgColor);

                try {
                    canvas.drawARGB(Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color));
                } finally {
                    // The finally block posts the locked canvas even if drawing throws, so the
                    // surface is never left locked.
                    holder.unlockCanvasAndPost(canvas);
                }

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {

            }
        });
        this.addView(svBg);
    }

    @Override
    public void onLowMemory() {

    }

    /**
     * Only Exception subclasses are caught, so a load failure raised as an Error still propagates
     * to the caller.
     */
    public static void onLoadNativeLibraries() {
        //加载动态库
        try {
            String libName = "wtcocos";
            //avoid being obfuscated and removed
            if (TextUtils.isEmpty(libName)){
                return;
            }
            System.loadLibrary(libName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each platform field is looked up by reflection. The first failed lookup skips every later
     * step and prints the stack trace.
     */
    private void setImmersiveMode() {
        WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes();

        try {
            //需要极端刘海屏兼容的游戏可以开启这个模式
            Field layoutInDisplayCutoutModeField = lp.getClass().getField("layoutInDisplayCutoutMode");
            Field layoutInDisplayCutoutModeShortEdgesField = lp.getClass().getDeclaredField("LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES");
            layoutInDisplayCutoutModeField.setInt(lp, layoutInDisplayCutoutModeShortEdgesField.getInt(null));
            // View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            Field flagIt = View.class.getDeclaredField("SYSTEM_UI_FLAG_IMMERSIVE_STICKY");
            int flag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | flagIt.getInt(null);
            mActivity.getWindow().getDecorView().setSystemUiVisibility(flag);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * This manual teardown pauses sensors, stops and hides the game surface, destroys GameManager
     * and unregisters the helpers. It then detaches from the lifecycle, so no further lifecycle
     * events arrive. The sensor and orientation handlers are null-checked because onCreate may
     * never have run.
     */
    public void disposeByHandIfOk(){
        if (svBg != null) {
            svBg.setVisibility(View.INVISIBLE);
            removeView(svBg);
        }
        if (mSensorHandler != null) {
            mSensorHandler.onPause();
        }
        if (mOrientationHelper != null) {
            mOrientationHelper.onPause();
        }
        mGameManager.onStop();
        mGameManager.mSurfaceView.setVisibility(View.INVISIBLE);
        mGameManager.onDestroy();
        CocosHelper.unregisterBatteryLevelReceiver(mActivity);
        CocosAudioFocusManager.unregisterAudioFocusListener(mActivity);
        CanvasRenderingContext2DImpl.destroy();

        mConfig.lifecycleProvider.getLifecycle().removeObserver(this);
        mActivity.unregisterComponentCallbacks(this);

        gameHasInit = false;
    }

    /**
     * Set to true by onGameInit and reset by disposeByHandIfOk.
     */
    public boolean gameHasInit = false;

    /**
     * requestFocus lets key events reach this view's onKeyDown and onKeyUp. The video helper is
     * created only once, even if this runs again.
     */
    public void initView() {
        addView(mGameManager.mSurfaceView);
        requestFocus();

        if (mVideoHelper == null) {
            mVideoHelper = new CocosVideoHelper(mActivity, this);
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Once GameManager reports that it is destroyed, configuration changes are dropped instead
        // of forwarded.
        if (!mGameManager.mDestroyed) {
            mGameManager.onConfigurationChanged(newConfig);
        }
    }

    /**
     * GlobalObject gets the activity before any helper is initialised. The game surface is added
     * before the background, and sensor handling is set up last.
     */
    @Override
    public void onCreate(LifecycleOwner owner) {

        GlobalObject.setActivity(mActivity);

        // Used to get and save battery level.
        CocosHelper.registerBatteryLevelReceiver(mActivity);

        CocosHelper.init(mActivity);

        CocosAudioFocusManager.registerAudioFocusListener(mActivity);

        CanvasRenderingContext2DImpl.init(mActivity);

        mActivity.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        initView();

        /**
         * 增加背景
         */
        initSvBg();

        mSensorHandler = new CocosSensorHandler(mActivity);

        int _screenOrientation = mActivity.getRequestedOrientation();
        // Only sensor-driven orientations get a helper; a fixed value such as
        // SCREEN_ORIENTATION_LANDSCAPE leaves it null, and onPause and onResume then skip it.
        if (_screenOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR
                || _screenOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                || _screenOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
            mOrientationHelper = new CocosOrientationHelper(mActivity);
        }
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {

        mGameManager.onDestroy();
        CocosHelper.unregisterBatteryLevelReceiver(mActivity);
        CocosAudioFocusManager.unregisterAudioFocusListener(mActivity);
        CanvasRenderingContext2DImpl.destroy();

        // The observer is removed through the owner passed in, so no further lifecycle events
        // reach this view after destroy.
        owner.getLifecycle().removeObserver(this);
        mActivity.unregisterComponentCallbacks(this);
    }

    /**
     * Can be called off the UI thread. The flag is set at once, while the view removal is posted
     * to the UI thread; nulling svBg makes a later dispose skip it.
     */
    public void onGameInit() {
        gameHasInit = true;
        mActivity.runOnUiThread(() -> {
            if (svBg != null) {
                svBg.setVisibility(View.INVISIBLE);
                removeView(svBg);
            }
            svBg = null;
        });
    }

    @Override
    public void onPause(LifecycleOwner owner) {

        mGameManager.onPause();
        // There is no null check here, because the lifecycle always delivers onCreate, which
        // creates mSensorHandler, before onPause.
        mSensorHandler.onPause();
        if (mOrientationHelper != null) {
            mOrientationHelper.onPause();
        }
    }

    @Override
    public void onResume(LifecycleOwner owner) {
        mGameManager.onResume();
        mSensorHandler.onResume();

        if (mOrientationHelper != null) {
            mOrientationHelper.onResume();
        }

        // If audio focus was lost while the activity was paused, the listener is registered again
        // on resume.
        if (CocosAudioFocusManager.isAudioFocusLoss()) {
            CocosAudioFocusManager.registerAudioFocusListener(mActivity);
        }
    }

    @Override
    public void onStart(LifecycleOwner owner) {
        mGameManager.onStart();
        // The game surface is visible only between onStart and onStop.
        mGameManager.mSurfaceView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStop(LifecycleOwner owner) {
        mGameManager.onStop();
        mGameManager.mSurfaceView.setVisibility(View.INVISIBLE);
    }


    @Override
    public void onTrimMemory(int level) {
        if (!mGameManager.mDestroyed) {
            mGameManager.onTrimMemory(level);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            if (CocosAudioFocusManager.isAudioFocusLoss()) {
                CocosAudioFocusManager.registerAudioFocusListener(mActivity);
            }
        }

        if (!mGameManager.mDestroyed) {
            mGameManager.onWindowFocusChanged(hasFocus);
        }
    }

    // ------------ Native Functions Mapping ------------
    private native void onCreateNative(Context ctx);
    public SurfaceView getSurfaceView(){
        return mGameManager.mSurfaceView;
    }

    // ------------ Override Functions ------------

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        return mGameManager.onTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return mGameManager.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return mGameManager.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGameManager.onTouchEvent(event);
    }

    /**
     * A plain holder that is read once at construction; translucentBg goes to GameManager.onCreate
     * and loadingBgColor to the background painter.
     */
    public static class CocosViewConfig {
        public LifecycleProvider lifecycleProvider;
        public IOnGameManagerActivityCall call;
        public boolean translucentBg;

        public String loadingBgColor;

        public CocosViewConfig(LifecycleProvider lifecycleProvider, IOnGameManagerActivityCall call, boolean translucentBg, String loadingBgColor) {
            this.lifecycleProvider = lifecycleProvider;
            this.call = call;
            this.translucentBg = translucentBg;
            this.loadingBgColor = loadingBgColor;
        }
    }
}
