/*
 * Android side of one Flutter platform view that shows the shared Cocos view. init opens a method
 * channel for this view id. It registers a CocosTsBridge callback that passes script messages to
 * the plugin's Flutter channel on the UI thread and passes game init to the holder. It then
 * fetches or builds the shared view and marks itself as activeController. getView hands that view
 * to Flutter, and dispose releases the shared view only while this controller still owns it.
 * Orientation and keep-screen-on changes run on the UI thread of the Activity found by unwrapping
 * the context.
 */
package com.elroro.cocos.plugin

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ActivityInfo
import android.view.View
import android.view.ViewGroup
import com.elroro.cocos.plugin.utils.SystemUtils
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import org.elroro.cocos3.lib.GlobalObject
import org.elroro.cocos3.lib.LifecycleProvider
import org.elroro.cocos3.lib.Utils
import org.elroro.cocos3.lib.bridge.CocosTsBridge

class  FlutterCocosWidgetController(
        id: Int,
        context: Context,
        appContext: Context,
        binaryMessenger: BinaryMessenger,
        options: FlutterCocosWidgetOptions,
        lifecycleProvider: LifecycleProvider
) : PlatformView, MethodChannel.MethodCallHandler {
    /**
     * Set once in init from getCocosView and cleared in destroyCocosViewIfNecessary, so getView
     * returns null after dispose.
     */
    private var cocosView: View? = null
    private val context: Context
    private val appContext: Context
    private val id: Int
    private var options: FlutterCocosWidgetOptions? = null
    private val LOG_TAG = "FlutterCocos"

    companion object {
        /** The controller that most recently took the shared CocosView. */
        private var activeController: FlutterCocosWidgetController? = null
    }


    /** 横竖屏改变相关*/
    var mAppOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    /**
     * Copied from options in init; decides whether view creation hides the system buttons and
     * disposal resets them.
     */
    var mAutoImmersive: Boolean = true

    /**
     * 释放相关
     * */
    private var disposed = false
    /**
     * Named "flutter_cocos_plugin" plus the view id, e.g. id 3 gives "flutter_cocos_plugin3", so
     * each platform view has its own channel.
     */
    private val methodChannel: MethodChannel
    private var methodChannelResult: MethodChannel.Result? = null


    private var lifecycleProvider: LifecycleProvider? = null


    /**
     * Runs only when getCocosView has just built a new view, not when an existing one is reused.
     */
    private fun afterPlayerCreate() {
        // 隐藏导航栏
        if (mAutoImmersive) {
            Utils.hideVirtualButton()
        }
        // 屏幕常亮
        setKeepScreenOn(true)
        // 开启多点触控
        openMutilTouch()
        // 让flutter的导航栏始终显示
        Utils.stableFlutterVirtualButton()
    }

    fun openMutilTouch() {}
    private fun destroyCocosViewIfNecessary() {
        // Disposes the view kept by the shared holder only if no later controller has taken it.
        if (activeController === this) {
            CocosViewHolder.getInstance(context).dispose()
            activeController = null
        }
        // Cleared even when another controller owns the view, so this controller stops handing it
        // out.
        cocosView = null
        if (mAutoImmersive) {
            // 显示导航栏
            Utils.resetVirtualButton()
        }
    }

    /**
     * Activity is itself a ContextWrapper, so it is tested inside that branch; other wrappers are
     * unwrapped through baseContext until an Activity turns up, and a chain ending in a plain
     * Context yields null.
     */
    fun getActivity(context: Context): Activity? {
        return if (context is ContextWrapper) {
            if (context is Activity) {
                context
            } else {
                getActivity(context.baseContext)
            }
        } else {
            null
        }
    }

    private fun getCocosView(): View? {
        val cocosViewHolder = CocosViewHolder.getInstance(context)
        if (cocosViewHolder.cocosView == null) {
            // Throws if the context does not lead to an Activity.
            var activity =  getActivity(context)!!;
            cocosViewHolder.generateCocosView(activity,lifecycleProvider!!, options!!.translucentBg,options!!.androidLoadingBg)
            // Must be set before afterPlayerCreate, because setKeepScreenOn reads this field.
            cocosView = cocosViewHolder.cocosView
            afterPlayerCreate()
        }
        // A view can have only one parent, so it is taken out of an earlier controller's container
        // before this platform view attaches it.
        if (cocosViewHolder.cocosView?.parent != null && cocosViewHolder.cocosView?.parent is ViewGroup) {
            (cocosViewHolder.cocosView?.parent as ViewGroup).removeView(cocosViewHolder.cocosView)
        }
        return cocosViewHolder.cocosView
    }

    /**
     * Maps the plugin's codes -1 unspecified, 1 portrait, 2 landscape and 3 user to requested
     * orientations; any other code leaves the orientation unchanged, and the result is 0 in every
     * case.
     */
    private fun setOrientation(orientation: Int): Int {
        println("FlutterCocosWidgetController--- 调用成功：------------>$orientation")
        var activity =  getActivity(context)!!;
        when (orientation) {
            -1 -> {activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);}
            1 ->{activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);}
            2 -> {activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);}
            3 ->{activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);}
        }
        return 0
    }

    fun changeOrientation(orientation: Int) {
        // Stores the plugin's code, e.g. 2 for landscape, and is updated even if no Activity is
        // found to apply it.
        mAppOrientation = orientation
        getActivity(context)?.runOnUiThread(object : Runnable {
            override fun run() {
                setOrientation(orientation)
            }
        })
    }


    /**
     * The disposed flag makes repeated calls do nothing; the handler is removed first so no
     * channel call arrives while the view is torn down.
     */
    override fun dispose() {
        if (disposed) {
            return
        }
        disposed = true
        methodChannel.setMethodCallHandler(null)
        destroyCocosViewIfNecessary()
    }

    /**
     * Only "cocos#log" is acknowledged, with a null success; every other method gets
     * notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "cocos#log") {
            methodChannelResult = result
            result.success(null)
            return
        }
        result.notImplemented()
    }

    /**
     * On Xiaomi devices with a view, the calling thread sleeps 500 ms before the view requests
     * focus; the keep-screen-on flag itself is always applied on the UI thread.
     */
    fun setKeepScreenOn(flag: Boolean) {
        System.out.println(">>>>>>>>>>>>>>>setKeepScreenOn——$flag<<<<<<<<<<<")
        if (flag) {
            try {
                if (cocosView != null && SystemUtils.isDeviceXiaomi()) {
                    Thread.sleep(500)
                    cocosView!!.requestFocus()
                }
            } catch (e: Exception) {
                System.out.println(">>>>>>>>>>>>>>>setKeepScreenOn—Thread.sleep—$e<<<<<<<<<<<")
            }
        }
        getActivity(context)!!.runOnUiThread(object : Runnable {
            override fun run() {
                if (cocosView != null) {
                    cocosView!!.setKeepScreenOn(flag)
                }
            }
        })
    }

    init {
        this.appContext = appContext
        this.context = context
        this.id = id
        methodChannel = MethodChannel(binaryMessenger, "flutter_cocos_plugin$id")
        methodChannel.setMethodCallHandler(this)

        // Each new controller initializes the bridge again with its own Activity and callback.
        CocosTsBridge.getInstance().init(getActivity(context)!!,object : CocosTsBridge.CocosTsBridgeCallBack{
            override fun onOtherTsMsg(channelId: String?, data: MutableMap<String, Any>?) {
                // Messages are dropped when the plugin channel, the channel id or the data is
                // null.
                if(FlutterCocosPlugin.channel!=null && channelId!=null && data!=null){
                    val msgData: MutableMap<String, Any> = HashMap()
                    msgData["channelId"] = channelId
                    msgData["data"] = data
                    // Sent on the UI thread as a map with "channelId" and "data", e.g. {channelId:
                    // "a", data: {...}}.
                    getActivity(context)!!.runOnUiThread(Runnable { FlutterCocosPlugin.channel.invokeMethod("receivedCocosMessage",msgData) })
                }
            }

            override fun onGameInit() {
                CocosViewHolder.getInstance(context).onGameInit()
            }

        })

        // The key is set before the view is fetched or built below.
        GlobalObject.setTsKey(options.tsKey)
        // lifecycleProvider and options must be set before getCocosView, which reads both with !!.
        this.lifecycleProvider = lifecycleProvider
        this.options = options
        this.mAutoImmersive = options.autoImmersive
        cocosView = getCocosView()
        // Claimed last, so an earlier controller disposing later sees it no longer owns the view
        // and leaves it alive.
        activeController = this
    }

    override fun getView(): View? {
        return cocosView
    }

    override fun onFlutterViewAttached(view: View) {
        super.onFlutterViewAttached(view)
    }

    override fun onFlutterViewDetached() {
        super.onFlutterViewDetached()
    }

    override fun onInputConnectionLocked() {
        super.onInputConnectionLocked()
    }

    override fun onInputConnectionUnlocked() {
        super.onInputConnectionUnlocked()
    }
}
