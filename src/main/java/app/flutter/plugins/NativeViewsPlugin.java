/*
 * Declares a method channel named "gmu.native.views". Its engine attach and detach hooks are left
 * empty, and the binding callbacks only defer to the base class, so all channel setup and teardown
 * comes from MethodChannelPlugin.
 */
package app.flutter.plugins;

import androidx.annotation.NonNull;

import com.sybetro.meetfun.plugins.MethodChannelPlugin;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public class NativeViewsPlugin extends MethodChannelPlugin {
    public NativeViewsPlugin() {
        super("gmu.native.views");
    }

    @Override
    public void onEngineAttached() {

    }

    @Override
    public void onEngineDetached() {

    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        super.onAttachedToEngine(binding);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        super.onDetachedFromEngine(binding);
    }
}
