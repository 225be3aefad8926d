// Stand-in for ZEGO's Flutter plugin im.zego.zego_express_engine.ZegoExpressEnginePlugin (the
// zego_express_engine pub package over the Zego Express SDK, a vendor SDK with native libraries
// that can't be had here). The app only registers it; without the SDK it opens no channel and
// creates no engine, so ZegoExpressEngine.getEngine() stays null.
package im.zego.zego_express_engine;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public class ZegoExpressEnginePlugin implements FlutterPlugin {
    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    }
}
