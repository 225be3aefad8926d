/*
 * Flutter method-channel plugin on luban_launcher that forwards calls to the Launcher singleton.
 * onAttachedToEngine must run first to create the channel. onMethodCall then routes
 * getPlatformVersion, init and setAuthStatus to their handlers and answers any other method with
 * notImplemented. init turns a list of channel maps into a RequestBuilder and starts the launcher
 * with it, while setAuthStatus passes a boolean through. Both answer true on accepted input and
 * false otherwise, rather than raising an error.
 */
package app.launcher;

import android.app.NotificationManager;
import android.os.Build;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.List;
import java.util.Map;

import app.comm.RequestBuilder;
import app.launcher2.Launcher;
import app.log2.IKLog;

/**
 * {@link Launcher#initAfterAppCreated(RequestBuilder)} Flutter 插件
 * <p>
 * - Flutter 端通过调用该插件进行通道的初始化工作
 */
public class LubanLauncherPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

    public MethodChannel channel;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        // The channel name must match the one the Dart side opens.
        this.channel = new MethodChannel(binding.getBinaryMessenger(), "luban_launcher");
        this.channel.setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "getPlatformVersion":
                handleGetPlatformVersion(result);
                break;
            case "init":
                handleInit(call, result);
                break;
            case "setAuthStatus":
                handleSetAuthStatus(call, result);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    public final void handleGetPlatformVersion(MethodChannel.Result result) {
        result.success("Android " + Build.VERSION.RELEASE);
    }

    public final void handleInit(MethodCall call, MethodChannel.Result result) {
        Object channels = call.argument("channels");
        if (channels instanceof List && !((List<?>) channels).isEmpty()) { // 通道列表合法性校验
            RequestBuilder builder = new RequestBuilder();
            // Entries that are not maps are skipped. A list holding no maps still starts the
            // launcher, with an empty builder, and answers true.
            for (Object channelItem : (List<?>) channels) {
                if (channelItem instanceof Map) {
                    String channelGroupId = (String) ((Map<?, ?>) channelItem).get("groupId");
                    String channelGroupName = (String) ((Map<?, ?>) channelItem).get("groupName");
                    String channelId = (String) ((Map<?, ?>) channelItem).get("channelId");
                    String channelName = (String) ((Map<?, ?>) channelItem).get("channelName");
                    Integer channelImportance = (Integer) ((Map<?, ?>) channelItem).get("importance");

                    // A missing importance becomes IMPORTANCE_DEFAULT and a value of 6 -1000 before
                    // being handed on as the priority.
                    if (channelImportance == null) {
                        channelImportance = NotificationManager.IMPORTANCE_DEFAULT;
                    } else if (channelImportance == 6) {
                        channelImportance = -1000;
                    }

                    builder.add(new RequestBuilder.Param(channelGroupId, channelGroupName, channelId, channelName)
                            .setPriority(channelImportance));
                }
            }
            Launcher.getInstance().initAfterAppCreated(builder);
            result.success(true);
        } else {
            // An absent, non-list or empty channels argument ends here and answers false, without
            // touching the launcher.
            IKLog.error("LubanLauncherPlugin", "通知消息通道配置参数错误，channels 必须是数组，且不能为空！");
            result.success(false);
        }
    }

    public final void handleSetAuthStatus(MethodCall call, MethodChannel.Result result) {
        // The whole argument payload, not a named key, is expected to be the boolean.
        Object pass = call.arguments;
        if (pass instanceof Boolean) {
            Launcher.getInstance().setAuthStatus((Boolean) pass);
            result.success(true);
        } else {
            result.success(false);
        }

    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Removing the handler stops further Dart calls from reaching this plugin.
        channel.setMethodCallHandler(null);
    }
}
