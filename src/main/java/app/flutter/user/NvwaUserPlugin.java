/*
 * Connects a Flutter engine to the native user plugin. On attach it opens a method channel with a
 * fixed name, makes itself that channel's handler, and hands the binding and channel to a new
 * UserPlugin, which then receives every incoming call.
 */
package app.flutter.user;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import userplugin.UserPlugin;

public class NvwaUserPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    public MethodChannel channel;
    public UserPlugin handler;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        channel = new MethodChannel(binding.getBinaryMessenger(), "com.inke.nvwa/nvwa_user");
        // The channel handler is set before handler is created, so onMethodCall checks handler for
        // null and otherwise does nothing with the call.
        channel.setMethodCallHandler(this);
        handler = new UserPlugin();
        handler.attach(binding, channel);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        // Clearing the channel handler stops further calls from reaching this object after detach.
        channel.setMethodCallHandler(null);
        if (handler != null) {
            handler.initSdk();
        }
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        if (handler != null) {
            handler.dispatch(call, result);
        }
    }
}
