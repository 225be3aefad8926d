/*
 * Exposes one Flutter method, connect, on the inke_push_with_uploader channel; it registers the
 * DiagnosisHandler listener and replies "success". Any other method gets notImplemented, and
 * detaching only removes the call handler.
 */
package uploader

import androidx.annotation.NonNull
import app.diagnosis.handler.DiagnosisHandler
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class PushUploaderPlugin : FlutterPlugin, MethodCallHandler {
    lateinit var channel: MethodChannel

    /**
     * Kept after attach; detaching does not clear it.
     */
    var binding: FlutterPlugin.FlutterPluginBinding? = null

    override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        this.binding = flutterPluginBinding
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "inke_push_with_uploader")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(@NonNull binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: Result) {
        if (call.method == "connect") {
            startUploader()
            // The reply does not depend on registration; it is sent as soon as registerListener
            // returns.
            result.success("success")
        } else {
            result.notImplemented()
        }
    }

    private fun startUploader() {
        DiagnosisHandler.registerListener()
    }
}
