/*
 * Handles the SDK lifecycle from Dart: init, login and logout, runtime registration of content
 * types, and one long-connection listener. setup(Context) stores the context that init later hands
 * to the SDK, so setup must run first. The long-connection listener filters incoming events
 * against ImEventNames.eventNames. It wraps each match as {tp, message} and hands the send to
 * MainThreadPoster before invoking onLongConnectionListener on the channel.
 */
package app.imchat;

import android.content.Context;
import android.os.Build;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import app.flutter.UserModelParser;
import app.flutter.bridge.ImEventNames;
import app.flutter.bridge.ImMethodRouter;
import app.im.callback.JsonCallback;
import app.im.model.DefaultUserInfo;
import app.im.sdk.ImSdk;
import app.imchat.result.ResultMaps;
import app.util2.MainThreadPoster;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MainChannelHandler implements ChannelHandler {
    public ImMethodRouter channel;    // 消息通信通道
    /**
     * Null until setup(Context) runs; init passes it to ImSdk.init.
     */
    public Context context;

    /**
     * Kept so that re-registering, unregistering and release can pass the same instance back to
     * the SDK.
     */
    public JsonCallback longConnectionListener;   // 长连接消息监听

    public MainChannelHandler(ImMethodRouter channel) {
        this.channel = channel;
    }

    /**
     * The context is stored before the names are bound, so it is already set when an init call
     * arrives.
     */
    public void setup(Context context) {
        this.context = context;
        channel.register("init", this::init);
        channel.register("login", this::login);
        channel.register("logout", this::logout);
        channel.register("registerContentType", this::registerContentType);
        channel.register("registerLongConnectionListener", this::registerLongConnectionListener);
        channel.register("unRegisterImLongConnectionListener", this::unRegisterImLongConnectionListener);

        channel.register("getPlatformVersion", this::getPlatformVersion);
    }

    public final void init(MethodCall methodCall, MethodChannel.Result result) {
        // 1. 初始化SDK
        ImSdk.getInstance().init(context);

        // Registers a fixed set of nine content-type codes with notifyUnread before replying;
        // registerContentType adds more at runtime.
        ImSdk.getInstance().notifyUnread(1);
        ImSdk.getInstance().notifyUnread(2);
        ImSdk.getInstance().notifyUnread(3);
        ImSdk.getInstance().notifyUnread(30);
        ImSdk.getInstance().notifyUnread(31);
        ImSdk.getInstance().notifyUnread(32);
        ImSdk.getInstance().notifyUnread(33);
        ImSdk.getInstance().notifyUnread(34);
        ImSdk.getInstance().notifyUnread(35);

        result.success(ResultMaps.successResult());

    }

    public final void getPlatformVersion(MethodCall methodCall, MethodChannel.Result result) {
        // Returns a plain string such as "Android 14" rather than a ResultMaps map, unlike every
        // other method here.
        result.success("Android " + Build.VERSION.RELEASE);
    }

    public final void login(MethodCall methodCall, MethodChannel.Result result) {
        DefaultUserInfo userInfo = UserModelParser.parseUserModel(methodCall);

        // The reply does not wait on any SDK callback; success is returned as soon as login is
        // called.
        ImSdk.getInstance().login(userInfo);

        result.success(ResultMaps.successResult());
    }

    public final void logout(MethodCall methodCall, MethodChannel.Result result) {
        // 1. SDK退出
        ImSdk.getInstance().logout();

        result.success(ResultMaps.successResult());
    }

    public final void registerContentType(MethodCall methodCall, MethodChannel.Result result) {
        // Expects content_type to be a list of integer codes.
        List<Integer> contentTypes = methodCall.argument("content_type");

        // A missing or empty list is rejected with code -1 and the text "contentTypes null", so an
        // empty list gets the same message as a missing one.
        if (contentTypes == null || contentTypes.size() == 0) {
            result.success(ResultMaps.errorResult(-1, "contentTypes null"));
            return;
        }
        for (Integer msgTp : contentTypes) {
            ImSdk.getInstance().notifyUnread(msgTp);
        }
        result.success(ResultMaps.successResult());
    }

    public final void registerLongConnectionListener(MethodCall methodCall, MethodChannel.Result result) {
        if (longConnectionListener != null) {
            ImSdk.getInstance().unRegisterLongConnectionListener(longConnectionListener);
        }

        longConnectionListener = new JsonCallback() {
            @Override
            public void onJson(final String eventName, final JSONObject conversation) {
                // Only names listed in ImEventNames.eventNames are forwarded, and the loop stops
                // at the first match, so each event is posted at most once.
                for (int i = 0; i < ImEventNames.eventNames.length; ++i) {
                    if (eventName.equals(ImEventNames.eventNames[i])) {
                        // The send is wrapped in a Runnable for MainThreadPoster.post, while the
                        // other handlers' listeners call invokeEvent directly.
                        MainThreadPoster.post(new Runnable() {
                            @Override
                            public void run() {
                                final Map<String, Object> result = new HashMap<>();

                                result.put("tp", eventName);
                                // The JSON is sent as text, so Dart must decode message itself; a
                                // null object becomes an empty string.
                                result.put("message", conversation == null ? "" : conversation.toString());

                                if (channel != null) {
                                    channel.invokeEvent("onLongConnectionListener", ResultMaps.dataResult(result));
                                }
                            }
                        });
                        break;
                    }
                }
            }
        };
        ImSdk.getInstance().registerLongConnectionListener(longConnectionListener);

        result.success(ResultMaps.successResult());
    }

    /**
     * Makes no SDK call when no listener is held, but still replies with success.
     */
    public final void unRegisterImLongConnectionListener(MethodCall methodCall, MethodChannel.Result result) {
        if (longConnectionListener != null) {
            ImSdk.getInstance().unRegisterLongConnectionListener(longConnectionListener);
            longConnectionListener = null;
        }

        result.success(ResultMaps.successResult());

    }

    @Override
    public void release() {
        if (longConnectionListener != null) {
            ImSdk.getInstance().unRegisterLongConnectionListener(longConnectionListener);
            longConnectionListener = null;
        }
    }


}
