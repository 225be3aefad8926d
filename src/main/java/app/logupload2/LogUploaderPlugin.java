/*
 * Bridges a Flutter method channel to the shared LogUploadManager, and streams upload progress
 * back to Dart over an event channel. Commands arrive in onMethodCall, are checked, are forwarded
 * to the manager, and are answered at once. The results of uploads and shakes come later, through
 * callbacks that post maps or errors to the main looper and then to the event sink set by
 * onListen. "init" must run before the upload commands, because it creates mainHandler; until it
 * runs, every event is dropped.
 */
package app.logupload2;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.logupload.LogUploadCallback;
import app.logupload.LogUploadManager;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class LogUploaderPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler {

    /**
     * Set to the binding's application context on attach and cleared on detach; init uses
     * findApplication instead while this is null.
     */
    public Context context;
    public MethodChannel methodChannel;
    /**
     * Assigned by onListen and nulled by onCancel; the posted senders check it on the main thread,
     * so events raised while nothing listens are discarded.
     */
    public EventChannel.EventSink eventSink;
    /**
     * Created only by init; sendError and sendProgress skip posting while this is null.
     */
    public Handler mainHandler;

    /**
     * Returns the stored context when it already is an Application; otherwise calls the
     * framework's ActivityThread.currentApplication by reflection, returning null when that yields
     * null or throws.
     */
    public final Application findApplication() {
        if (context instanceof Application)
            return (Application) context;

        try {
            // 通过反射获取当前 Application
            Class<?> ActivityThread = Class.forName("android.app.ActivityThread");
            Method currentApplication = ActivityThread.getMethod("currentApplication");
            Application application = (Application) currentApplication.invoke(null, (Object[]) null);
            if (application != null) {
                return application;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        context = flutterPluginBinding.getApplicationContext();
        methodChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "inke_log_uploader");
        methodChannel.setMethodCallHandler(this);
        // Upload events travel on this second channel, on the same messenger, with this object as
        // the stream handler.
        EventChannel eventChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), "inke_log_uploader_url");
        eventChannel.setStreamHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        methodChannel.setMethodCallHandler(null);
        methodChannel = null;
        context = null;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (call.method.equals("getPlatformVersion")) {
            result.success("Android " + Build.VERSION.RELEASE);
        } else if (call.method.equals("init")) {
            // Recreated on each init call, always bound to the main looper so that event delivery
            // happens on the platform thread.
            mainHandler = new Handler(Looper.getMainLooper());
            if (call.arguments != null) {
                String bizName = getStringArg(call, "bizName");
                String tokenUrl = getStringArg(call, "tokenUrl");
                // The three URLs are checked in order, and the first empty one ends the call with
                // an error naming it; bizName is optional and may stay "".
                if (TextUtils.isEmpty(tokenUrl)) {
                    replyMissingParam(result, "tokenUrl");
                    return;
                }

                String queryStatusUrl = getStringArg(call, "queryStatusUrl");
                if (TextUtils.isEmpty(queryStatusUrl)) {
                    replyMissingParam(result, "queryStatusUrl");
                    return;
                }

                String updateResultUrl = getStringArg(call, "updateResultUrl");
                if (TextUtils.isEmpty(updateResultUrl)) {
                    replyMissingParam(result, "updateResultUrl");
                    return;
                }

                // This local shadows the field; the value can still be null if the reflective
                // lookup fails, and it is passed to UploadConfig as is.
                Context context = this.context != null ? this.context : findApplication();
                LogUploadManager.getInstance().init(new UploadConfig(context, bizName, tokenUrl, queryStatusUrl, updateResultUrl));
                result.success(true);
            } else {
                // Calls without arguments fail with code "-1" and the same text as message and
                // details.
                result.error(String.valueOf(-1), "arguments can not be null!", "arguments can not be null!");
            }
        } else if (call.method.equals("addPath")) {
            // addPath takes the bare path as its argument, not a map; a null argument is answered
            // with false instead of an error.
            Object path = call.arguments;
            if (path != null) {
                LogUploadManager.getInstance().addLogPath(path.toString());
                result.success(true);
            } else {
                result.success(false);
            }
        } else if (call.method.equals("registerShake")) {
            // Replies true as soon as the callback is registered; the start, progress, result and
            // failure of each later upload arrive only as events.
            LogUploadManager.getInstance().registerShake(new LogUploadCallback() {
                @Override
                public void onFailure(int code, String msg) {
                    sendError(code, msg);
                }

                @Override
                public void onProgress(long total, long loaded) {
                    // Percent is computed in long before the cast, e.g. loaded 512 of total 2048
                    // gives 51200 / 2048 = 25.
                    sendProgress("progress", (int) (loaded * 100 / total), "");
                }

                @Override
                public void onStart() {
                    sendProgress("start", 0, "");
                }

                @Override
                public void onSuccess(String logUrl) {
                    sendProgress("result", 100, logUrl);
                }
            });
            result.success(true);

        } else if (call.method.equals("unRegisterShake")) {
            /*
             * 取消通过 registerShake 注册的摇一摇
             */
            LogUploadManager.getInstance().unregisterShake();
            result.success(true);
        } else if (call.method.equals("confirmFetchResult")) {
            // Unlike the other map calls, this one needs no init-time state here; only effectUrl
            // is required.
            String effectUrl = getStringArg(call, "effectUrl");
            if (TextUtils.isEmpty(effectUrl)) {
                replyMissingParam(result, "effectUrl");
                return;
            }

            LogUploadManager.getInstance().confirmFetchResult(effectUrl);
            result.success(true);

        } else if (call.method.equals("upload")) {
            // Same callback-to-event mapping as registerShake; true only means that the upload was
            // handed to the manager.
            LogUploadManager.getInstance().uploadLogs(new LogUploadCallback() {
                @Override
                public void onFailure(int code, String msg) {
                    sendError(code, msg);
                }

                @Override
                public void onProgress(long total, long loaded) {
                    sendProgress("progress", (int) (loaded * 100 / total), "");
                }

                @Override
                public void onStart() {
                    sendProgress("start", 0, "");
                }

                @Override
                public void onSuccess(String logUrl) {
                    sendProgress("result", 100, logUrl);
                }
            });
            result.success(true);
        } else if ("setFilter".equals(call.method)) {
            // The argument is cast directly to String; a null argument is passed through to the
            // manager unchanged.
            String regx = (String) call.arguments;
            LogUploadManager.getInstance().setFilterRegex(regx);
            result.success(true);
        } else {
            result.notImplemented();
        }
    }

    /**
     * Missing or null keys become "", so callers can test with TextUtils.isEmpty; a non-string
     * value fails at the cast with ClassCastException.
     */
    public final String getStringArg(MethodCall call, String key) {
        return call.argument(key) != null ? (String) call.argument(key) : "";
    }

    public final void replyMissingParam(MethodChannel.Result result, String params) {
        // The details field carries the name of the missing parameter, while code and message stay
        // fixed.
        result.error(String.valueOf(-1), "parameter can not be null!", params);
    }

    public final void sendError(int code, String msg) {
        if (mainHandler != null) {
            // Posted to the main looper so the sink is only touched on the platform thread; the
            // code is sent as a string, and msg fills both message and details.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (eventSink != null) {
                        eventSink.error(String.valueOf(code), msg, msg);
                    }
                }
            });
        }
    }

    public final void sendProgress(String type, int progress, String url) {
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Each event is a map with keys event ("start", "progress" or "result"),
                    // progress (0 to 100) and url (set only on "result").
                    Map<String, Object> data = new HashMap<>();
                    data.put("event", type);
                    data.put("progress", progress);
                    data.put("url", url);
                    if (eventSink != null) {
                        eventSink.success(data);
                    }
                }
            });
        }
    }

    @Override
    public void onCancel(Object arguments) {
        eventSink = null;
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        eventSink = events;
    }
}
