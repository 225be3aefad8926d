package app.obronix.flutter

import android.content.Context
import android.os.Build
import app.init.SdkStarter
import app.serviceinfo.ServiceInfoManager
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/** nvwa_serviceinfo */
class ServiceInfoPlugin : FlutterPlugin, MethodCallHandler {
    /// The MethodChannel that will the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    private lateinit var channel: MethodChannel
    /**
     * Set in onAttachedToEngine; handleInit reads it, so init must not arrive before attachment.
     */
    private lateinit var context: Context

    /**
     * The start's strategy, which SdkStarter handed to ServiceInfoManager: init (ignored after the
     * start's) hands on the same one, and the start and stop refresh calls switch it.
     */
    private val refreshManager = SdkStarter.config

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "nvwa_serviceinfo")
        channel.setMethodCallHandler(this)
        context = flutterPluginBinding.applicationContext
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "init" -> handleInit(call, result)
            "startRefresh" -> handleStartRefresh(result)
            "stopRefresh" -> handleStopRefresh(result)
            "getUrl" -> handleGetUrl(call, result)
            "getBaseUrl" -> handleGetBaseUrl(result)
            "getPlatformVersion" -> handleGetPlatformVersion(result)
            else -> result.notImplemented()
        }
    }

    /**
     * A missing key is passed on as an empty string, not null.
     */
    private fun handleGetUrl(call: MethodCall, result: Result) {
        val key = call.argument<String?>("key") ?: ""
        val url = ServiceInfoManager.getInstance().getValue(key)
        result.success(url)
    }

    private fun handleInit(call: MethodCall, result: Result) {
        // A missing baseUrl is passed on as an empty string.
        val baseUrl = call.argument<String?>("baseUrl") ?: ""
        ServiceInfoManager.getInstance().init(context, baseUrl, refreshManager)
        // The empty string is only an acknowledgement; callers get no result value.
        result.success("")
    }

    private fun handleStartRefresh(result: Result) {
        // Switches on the strategy that was handed to ServiceInfoManager in init: it refreshes at once.
        refreshManager.setEnabled(true)
        result.success("")
    }

    private fun handleStopRefresh(result: Result) {
        refreshManager.setEnabled(false)
        result.success("")
    }

    private fun handleGetBaseUrl(result: Result) {
        // Returns configName, not the baseUrl given to init.
        result.success(ServiceInfoManager.getInstance().configName)
    }

    private fun handleGetPlatformVersion(result: Result) {
        result.success("Android ${Build.VERSION.RELEASE}")
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only the handler is removed; context and refreshManager keep their state.
        channel.setMethodCallHandler(null)
    }
}
