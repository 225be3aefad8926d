/*
 * A Flutter method-channel plugin on "zego_byted_effects_plugin" that drives a
 * ZegoBytedEffectsVideoProcess. "init" creates the processor once, enables custom video processing
 * with SURFACE_TEXTURE buffers and installs it as the engine's handler. The effect calls forward
 * to the processor when it exists and still report success when it does not, and "dispose"
 * detaches it. Sticker timers run on a main-thread handler; each one clears the sticker and calls
 * "onFaceGiftPlayEnd" back on the channel. Only onAttachedToEngine stores the channel, so these
 * callbacks are sent only on that path.
 */
package com.zego;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.log2.IKLog;

import im.zego.zego_express_engine.internal.ZegoUtils;
import im.zego.zegoexpress.ZegoExpressEngine;
import im.zego.zegoexpress.constants.ZegoVideoBufferType;
import im.zego.zegoexpress.entity.ZegoCustomVideoProcessConfig;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.PluginRegistry.Registrar;

import java.util.List;

public class ZegoBytedEffectsPlugin implements FlutterPlugin, MethodCallHandler {
    private static final String TAG = "ZegoBytedEffectsPlugin";

    /**
     * Sticker timers run here; removeCallbacksAndMessages(null) cancels every pending one.
     */
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());

    /// The MethodChannel that will the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    private MethodChannel channel;

    /**
     * Comes from the registrar or the application context and is handed to the processor in
     * "init".
     */
    private Context mContext;

    private ZegoBytedEffectsVideoProcess bytedEffectsProcess;


    // This static function is optional and equivalent to onAttachedToEngine. It supports the old
    // pre-Flutter-1.12 Android projects.
    //
    // It is encouraged to share logic between onAttachedToEngine and registerWith to keep
    // them functionally equivalent. Only one of onAttachedToEngine or registerWith will be called
    // depending on the user's project. onAttachedToEngine or registerWith must both be defined
    // in the same class.
    public static void registerWith(Registrar registrar) {
        final MethodChannel channel = new MethodChannel(registrar.messenger(), "zego_byted_effects_plugin");
        ZegoBytedEffectsPlugin plugin = new ZegoBytedEffectsPlugin();
        plugin.setFlutterContext(registrar.context());
        channel.setMethodCallHandler(plugin);
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        channel = new MethodChannel(flutterPluginBinding.getFlutterEngine().getDartExecutor(), "zego_byted_effects_plugin");
        channel.setMethodCallHandler(this);

        setFlutterContext(flutterPluginBinding.getApplicationContext());
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
        // Each known method replies success(null), whether or not a processor exists.
        switch (call.method) {
            case "init": {
                // The null check makes repeated "init" calls keep the same processor.
                if (bytedEffectsProcess == null) {
                    IKLog.debug(TAG,"init");
                    bytedEffectsProcess = new ZegoBytedEffectsVideoProcess(mContext);
                    enableCustomVideoProcessing(true);
                    ZegoExpressEngine.getEngine().setCustomVideoProcessHandler(bytedEffectsProcess);
                }
                result.success(null);
                break;
            }
            case "bytedanceSetSticker": {
                final String path = (String) call.argument("path");
                // Duration is in seconds: a duration of 3 gives postDelayed 3 * 1000L = 3000 ms,
                // and the long multiply avoids int overflow.
                final int duration = ZegoUtils.intValue((Number) call.argument("duration"));

                if (!TextUtils.isEmpty(path)) {
                    if (bytedEffectsProcess != null) {
                        bytedEffectsProcess.bytedanceSetSticker(path);
                    }
                    // clear the sticker once its duration has elapsed
                    mUiHandler.removeCallbacksAndMessages(null);
                    // Earlier timers are cancelled first, so a new sticker restarts the clock. A 5
                    // s sticker replaced after 2 s ends at 2 + duration, and only one end callback
                    // fires.
                    mUiHandler.postDelayed(() -> {
                        if (bytedEffectsProcess != null) {
                            bytedEffectsProcess.bytedanceSetSticker(null);
                        }
                        callOnFaceGiftPlayEnd();
                    }, duration * 1000L);
                    result.success(null);
                } else {
                    // An empty path changes no sticker and reports the end at once.
                    callOnFaceGiftPlayEnd();
                    result.success(null);
                }

                break;
            }
            case "bytedanceSetComposeNodes": {
                // call.argument returns null for a missing key, so either list may reach the
                // processor as null.
                final List<String> nodes = (List<String>) call.argument("nodes");
                final List<String> tag = (List<String>) call.argument("tag");
                if (bytedEffectsProcess != null) {
                    bytedEffectsProcess.bytedanceSetComposeNodes(nodes, tag);
                }
                result.success(null);
                break;

            }
            case "bytedanceUpdateComposerNodeIntensity": {
                final String node = (String) call.argument("node");
                final String key = (String) call.argument("key");
                final double intensity = ZegoUtils.doubleValue((Number) call.argument("value"));
                if (bytedEffectsProcess != null) {
                    bytedEffectsProcess.bytedanceUpdateComposerNodeIntensity(node, key, intensity);
                }
                result.success(null);

                break;
            }
            case "bytedanceUpdateFilterIntensity": {
                final double intensity = ZegoUtils.doubleValue((Number) call.argument("value"));
                if (bytedEffectsProcess != null) {
                    bytedEffectsProcess.bytedanceUpdateFilterIntensity(intensity);
                }
                result.success(null);
                break;
            }
            case "bytedanceSetFilter": {
                final String path = (String) call.argument("path");
                if (bytedEffectsProcess != null) {
                    bytedEffectsProcess.bytedanceSetFilter(path);
                }
                result.success(null);
                break;
            }
            // The engine handler is removed first; cancelling the timers means no pending sticker
            // callback fires after dispose.
            case "dispose": {
                IKLog.debug(TAG,"dispose");
                ZegoExpressEngine.getEngine().setCustomVideoProcessHandler(null);
                if (bytedEffectsProcess != null) {
                    // Clearing the field lets the next "init" create a fresh processor.
                    bytedEffectsProcess = null;
                }
                mUiHandler.removeCallbacksAndMessages(null);
                result.success(null);
                break;
            }
            default: {
                result.notImplemented();
                break;
            }
        }
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
    }


    /**
     * Does nothing when channel is null, as after registerWith.
     */
    private void callOnFaceGiftPlayEnd() {
        if (channel != null) {
            channel.invokeMethod("onFaceGiftPlayEnd", null);
        }

    }


    private void setFlutterContext(Context context) {
        mContext = context;
    }

    /**
     * Called only from "init", always with true.
     */
    private void enableCustomVideoProcessing(boolean enable) {
        final ZegoCustomVideoProcessConfig config = new ZegoCustomVideoProcessConfig();
        config.bufferType = ZegoVideoBufferType.SURFACE_TEXTURE;
        ZegoExpressEngine.getEngine().enableCustomVideoProcessing(enable, config);
    }
}
