/*
 * Bridges a Flutter method channel to the IKTracker event tracker on Android. onAttachedToEngine
 * stores the application context and registers this object as the handler. onMethodCall then
 * dispatches on the method name: init configures the tracker with a TrackerConfig and an upload
 * switch, while track and trackWith forward events with their attribute maps. uploadEnabled is
 * shared state: init sets it and track reads it, so track answers false until an init has run with
 * needUpload true or absent.
 */
package flutter.analytics;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import app.tracker.IKTracker;

import tech.fenmeria.tracker.model.TrackerPriority;

/**
 * Flutter Plugin，应用于Flutter与Native的通信
 */
public class FlutterAnalyticsPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    public MethodChannel channel;
    /**
     * Set on attach and cleared on detach.
     */
    public Context appContext;
    /**
     * Upload switch chosen by the last init; it is false before any init, the Java default.
     */
    public boolean uploadEnabled;

    /**
     * Returns the stored context when it is the Application itself. Otherwise it calls the
     * non-public ActivityThread.currentApplication through reflection. A reflection failure is
     * printed and yields null, as does a null result.
     */
    public final Application getApplication() {
        if (appContext instanceof Application) {
            return (Application) appContext;
        }
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Method currentApplication =
                    activityThread.getMethod("currentApplication");
            Application app =
                    (Application) currentApplication.invoke(null, (Object[]) null);
            if (app != null) {
                return app;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Maps the Dart priority number: 1 gives Core, 2 gives Important, and every other value, such
     * as 0 or 5, gives Normal.
     */
    public final TrackerPriority parsePriority(int priority) {
        switch (priority) {
            case 1:
                return TrackerPriority.Core;
            case 2:
                return TrackerPriority.Important;
            default:
                return TrackerPriority.Normal;
        }
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        appContext = binding.getApplicationContext();
        // The Dart side must open a channel with this same name for its calls to arrive here.
        channel = new MethodChannel(binding.getBinaryMessenger(), "inke_data_analytics");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Unregisters the handler, so no further calls reach this instance.
        channel.setMethodCallHandler(null);
        appContext = null;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (call.method.equals("getPlatformVersion")) {
            result.success("Android " + Build.VERSION.RELEASE);
        } else if (call.method.equals("init")) {
            // init
            String uploadUrl = call.<String>argument("uploadUrl");
            // A missing or empty uploadUrl throws IllegalArgumentException out of the handler
            // instead of answering through result.
            if (uploadUrl == null || uploadUrl.isEmpty()) {
                throw new IllegalArgumentException("uploadUrl can not be null or empty!!");
            }
            // 是否需要进行上报
            Boolean needUpload = call.<Boolean>argument("needUpload");
            // 如果没有添加到参数中，默认是上报数据给后台的
            uploadEnabled = needUpload == null || needUpload;
            // getApplication can return null when the reflection lookup fails, and that value is
            // passed straight to init.
            IKTracker.getInstance().setSendEnabled(uploadEnabled);
            // 初始化
            IKTracker.getInstance().init(getApplication(), new TrackerConfig(uploadUrl));

            result.success(true);
        } else if (call.method.equals("track")) {
            if (call.arguments instanceof Map) {
                // The cast is unchecked, and the removals below edit this argument map in place.
                Map<String, Object> args = (Map<String, Object>) call.arguments;

                // String.valueOf turns an absent eid or etype into the text "null" rather than
                // failing, unlike trackWith, which rejects them.
                String eid = String.valueOf(args.get("eid"));
                Boolean path = (Boolean) args.get("path");
                Boolean isRealTime = (Boolean) args.get("isRealTime");
                String etype = String.valueOf(args.get("etype"));
                /**
                 * 不需要还需要在处理，将对应的属性值进行移除
                 */
                args.remove("eid");
                // The control keys are stripped so that only event attributes reach the tracker.
                args.remove("path");
                args.remove("isRealTime");
                args.remove("etype");
                // A missing isRealTime counts as false.
                IKTracker.getInstance().trackWithType(args, eid, etype, isRealTime != null && isRealTime);
                // The event is still handed to the tracker when uploads are off; only the reply to
                // Dart differs.
                if (!uploadEnabled) {
                    result.success(false);
                    return;
                }

                result.success(true);
            } else {
                // Arguments that are not a map get an error whose code is this message, with empty
                // message and details.
                result.error("埋点参数必须为Map类型", "", "");
            }
        } else if (call.method.equals("trackWith")) {
            String eid = call.<String>argument("eid");
            String etype = call.<String>argument("etype");
            Map<String, Object> einfo = call.<Map<String, Object>>argument("einfo");
            Boolean isRealTime = call.<Boolean>argument("isRealTime");
            Integer trackerPriority = call.<Integer>argument("priority");
            Boolean needPath = call.<Boolean>argument("needPath");
            // Unlike track, a missing eid or etype is answered with an error whose code is empty
            // and whose message and details carry the same text.
            if (eid == null) {
                result.error("", "eid==null, 该参数必须非空", "eid==null, 该参数必须非空");
                return;
            }
            if (etype == null) {
                result.error("", "etype==null, 该参数必须非空", "etype==null, 该参数必须非空");
                return;
            }
            if (einfo == null) {
                einfo = new HashMap<>();
            }
            // No einfo gives an empty map, no priority gives Normal, and an absent isRealTime or
            // needPath gives false. For example, priority 2 with no flags becomes Important, not
            // real time and without path.
            TrackerPriority priority = TrackerPriority.Normal;
            if (trackerPriority != null) {
                priority = parsePriority(trackerPriority);
            }
            if (isRealTime == null) {
                isRealTime = false;
            }
            if (needPath == null) {
                needPath = false;
            }

            IKTracker.getInstance().trackWithPriority(einfo, eid, etype, isRealTime, priority, needPath);
            result.success(true);
        } else {
            // Any other method name is reported back as not implemented.
            result.notImplemented();
        }
    }
}
