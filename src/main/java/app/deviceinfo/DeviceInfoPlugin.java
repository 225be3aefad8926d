/*
 * Registers a Flutter method channel for device info when the plugin is attached to an engine,
 * passing its calls to a DeviceInfoHandler built from the application context's content resolver
 * and package manager. Detaching removes the handler and drops the channel.
 */
package app.deviceinfo;

import android.content.Context;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

public class DeviceInfoPlugin implements FlutterPlugin {
  public MethodChannel channel;

  public final void setup(BinaryMessenger messenger, Context context) {
    channel = new MethodChannel(messenger, "dev.fluttercommunity.plus/device_info");
    DeviceInfoHandler handler = new DeviceInfoHandler(context.getContentResolver(),
            context.getPackageManager());
    channel.setMethodCallHandler(handler);
  }

  /**
   * Needs setup to have run first, since channel is otherwise null; the handler is removed before
   * the reference is dropped.
   */
  public final void teardown() {
    channel.setMethodCallHandler(null);
    channel = null;
  }

  @Override
  public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
    setup(flutterPluginBinding.getBinaryMessenger(), flutterPluginBinding.getApplicationContext());
  }

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {
    teardown();
  }
}
