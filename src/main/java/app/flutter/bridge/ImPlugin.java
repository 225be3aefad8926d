/*
 * Connects the IM bridge to the Flutter engine: on attach it opens the nvwa_im method channel,
 * makes itself the call handler and attaches a new router, then forwards each incoming call to
 * that router until detach clears the handler and releases the router.
 */
package app.flutter.bridge;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class ImPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    public MethodChannel channel;
    public ImMethodRouter router;


    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "nvwa_im");
        channel.setMethodCallHandler(this);

        router = new ImMethodRouter();
        router.attach(flutterPluginBinding.getApplicationContext(), channel);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Clearing the handler first stops further calls from reaching the router being released.
        channel.setMethodCallHandler(null);

        if (router != null) {
            router.release();
        }
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (router != null) {
            router.dispatch(call, result);
        }
    }


}
