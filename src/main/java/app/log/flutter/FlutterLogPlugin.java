/*
 * Flutter plugin that receives method calls from Dart on the "inke_log" channel and turns them
 * into IKLog calls. onAttachedToEngine creates the channel and registers this object as the
 * handler, onMethodCall dispatches on the method name, and onDetachedFromEngine unregisters it. An
 * "init" call builds a LogConfig from the call's arguments and initialises IKLog with the
 * application found by reflection. The level methods forward text, and getLogPath reads a value
 * back from that config.
 */
package app.log.flutter;

import android.app.Application;
import android.os.Build;
import android.text.TextUtils;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import app.log2.IKLog;
import logconfig.LogConfig;

/**
 * 通过 "inke_log" 通道把 Flutter 端的日志调用转发给 IKLog
 */
public class FlutterLogPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

    /**
     * The channel is created in onAttachedToEngine, and onDetachedFromEngine dereferences it, so a
     * detach must follow an attach.
     */
    public MethodChannel channel;

    /**
     * 获取当前进程的 Application
     */
    public final Application currentApplication() {
        try {

            // Calls the static ActivityThread.currentApplication through reflection, so no Context
            // has to be passed in. Any exception is printed, and the method then returns null.
            Application application = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication")
                    .invoke(null, new Object[0]);

            if (application != null) {
                return application;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {

        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "inke_log");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "getPlatformVersion": {
                // Replies with text such as "Android 13", built from the OS release string.
                result.success("Android " + android.os.Build.VERSION.RELEASE);
                break;
            }
            case "init": {
                // A null argument object is answered with an error coded "-1", and nothing is
                // initialised.
                if (call.arguments == null) {
                    result.error(String.valueOf(-1), "arguments can not be null!", "arguments can not be null!");
                    return;
                }

                // Each key that is present overrides one LogConfig field, and absent keys leave
                // that field at its default.
                LogConfig config = new LogConfig();
                if (call.argument("bizName") != null) {
                    config.fileName = call.argument("bizName");
                }
                if (call.argument("cachePath") != null) {
                    config.processName = call.argument("cachePath");
                }
                if (call.argument("logPath") != null) {
                    config.nameSuffix = call.argument("logPath");
                }
                if (call.argument("logLevel") != null) {
                    config.level = call.argument("logLevel");
                }
                if (call.argument("namePrefix") != null) {
                    config.dirPath = call.argument("namePrefix");
                }
                if (call.argument("showLog") != null) {
                    config.compressEnabled = call.argument("showLog");
                }
                if (call.argument("maxLogSize") != null) {
                    // The Dart int may arrive as an Integer or a Long depending on its size, so it
                    // is read through Number. For example, 5242880 arrives as an Integer and
                    // becomes 5242880L.
                    config.maxFileSize = ((Number) call.argument("maxLogSize")).longValue();
                }

                IKLog.init(currentApplication(), config, null);

                // The reply is sent only after IKLog.init returns.
                result.success(true);

                break;
            }

            case "v": {
                // Each level case logs the arguments' toString text with an automatic tag and
                // replies true. A null argument is not treated as an error; it gets a false reply.
                if (call.arguments != null) {
                    IKLog.verboseAutoTag(call.arguments.toString());
                    result.success(true);
                } else {
                    result.success(false);
                }
                break;
            }

            case "d": {
                if (call.arguments != null) {
                    IKLog.debugAutoTag(call.arguments.toString());
                    result.success(true);
                } else {
                    result.success(false);
                }
                break;
            }

            case "i": {
                if (call.arguments != null) {
                    IKLog.infoAutoTag(call.arguments.toString());
                    result.success(true);
                } else {
                    result.success(false);
                }
                break;
            }

            case "w": {
                if (call.arguments != null) {
                    IKLog.warnAutoTag(call.arguments.toString());
                    result.success(true);
                } else {
                    result.success(false);
                }
                break;
            }

            case "e": {
                if (call.arguments != null) {
                    IKLog.errorAutoTag(call.arguments.toString());
                    result.success(true);
                } else {
                    result.success(false);
                }
                break;
            }

            case "getLogPath": {
                // A null config is answered with an error asking for IKLog to be initialised
                // first.
                if (IKLog.getConfig() != null) {
                    // nameSuffix holds whatever the init call passed as logPath. When it is empty,
                    // the path falls back to the application's files directory plus "/log".
                    if (!TextUtils.isEmpty(IKLog.getConfig().nameSuffix)) {
                        result.success(IKLog.getConfig().nameSuffix);
                    } else {
                        result.success(currentApplication().getFilesDir() + "/log");
                    }
                } else {
                    result.error(String.valueOf(-1), "You should init IKLog first!", "You should init IKLog first!");
                }

                break;
            }

            default: {
                // Unknown method names get notImplemented, which Dart sees as a
                // MissingPluginException.
                result.notImplemented();
            }
        }
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {

        channel.setMethodCallHandler(null);

    }

}
