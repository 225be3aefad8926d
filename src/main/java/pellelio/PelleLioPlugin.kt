package pellelio

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class PelleLioPlugin: FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {

  lateinit var devicePlugin: DeviceInfoPlugin
  lateinit var forbirdPlugin: ForbidPlugin
  lateinit var channel : MethodChannel

  /**
   * Each child registers its own channel ("pellelio/device_info" for the device plugin), separate
   * from "pellelio" below. Children must be created here, before any activity callback uses
   * forbirdPlugin.
   */
  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    devicePlugin = DeviceInfoPlugin()
    devicePlugin.onAttachedToEngine(flutterPluginBinding)
    forbirdPlugin = ForbidPlugin()
    forbirdPlugin.onAttachedToEngine(flutterPluginBinding)

    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "pellelio")
    channel.setMethodCallHandler(this)
  }

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    // No methods are handled on this channel; each call is answered as not implemented.
    result.notImplemented()
  }

  /**
   * Detach is forwarded so every child also clears its handler.
   */
  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
    devicePlugin.onDetachedFromEngine(binding)
    forbirdPlugin.onDetachedFromEngine(binding)
  }

  /**
   * Only ForbidPlugin receives activity events. DeviceInfoPlugin needs just the application
   * context.
   */
  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    forbirdPlugin.onAttachedToActivity(binding)
  }

  override fun onDetachedFromActivity() {
    forbirdPlugin.onDetachedFromActivity()
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    forbirdPlugin.onReattachedToActivityForConfigChanges(binding)
  }

  override fun onDetachedFromActivityForConfigChanges() {
    forbirdPlugin.onDetachedFromActivityForConfigChanges()
  }
}
