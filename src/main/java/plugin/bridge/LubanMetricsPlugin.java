/*
 * Flutter plugin that opens the "luban_metrics" method channel when it is attached and sends every
 * call on it to a MethodDispatcher. The dispatcher is built and filled with handlers at attach
 * time, and detaching only removes the channel handler.
 */
package plugin.bridge;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * LubanMetrics 插件
 * 只负责插件生命周期管理和方法分发
 */
public class LubanMetricsPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

    public MethodChannel channel;
    public MethodDispatcher dispatcher;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        channel = new MethodChannel(binding.getBinaryMessenger(), "luban_metrics");
        // The handler is set before the dispatcher exists, which is why onMethodCall checks
        // dispatcher for null.
        channel.setMethodCallHandler(this);
        
        dispatcher = new MethodDispatcher();
        dispatcher.setup();
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (dispatcher != null) {
            // The dispatcher replies to result itself, including notImplemented for names that
            // have no handler.
            dispatcher.dispatch(call, result);
        }
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // The channel and dispatcher fields are kept, and a later attach replaces both with new
        // instances.
        channel.setMethodCallHandler(null);
    }
}
