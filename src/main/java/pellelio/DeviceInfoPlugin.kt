/*
 * Answers Dart calls on the "pellelio/device_info" channel with SIM presence, RAM sizes and
 * external storage sizes read from system services. onAttachedToEngine must run first, because it
 * sets the context and channel that every query and onDetachedFromEngine rely on. Each query
 * builds a fresh MemoryInfo or StatFs per call, so nothing is cached between calls.
 */
package pellelio

import android.app.ActivityManager
import android.content.Context
import android.os.Environment
import android.os.StatFs
import android.telephony.TelephonyManager

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class DeviceInfoPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {

    lateinit var channel: MethodChannel
    lateinit var context: Context

    fun hasSimCard(): Boolean {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val simState = tm.simState
        // Any state other than absent or unknown, such as PIN-locked or not ready, counts as a
        // card being present.
        if (simState != TelephonyManager.SIM_STATE_ABSENT &&
            simState != TelephonyManager.SIM_STATE_UNKNOWN
        ) {
            return true
        }
        return false
    }

    fun getTotalMemory(): Long {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memInfo)
        return memInfo.totalMem
    }

    fun getAvailableMemory(): Long {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memInfo)
        return memInfo.availMem
    }

    fun getTotalStorage(): Long {
        val stat = StatFs(Environment.getExternalStorageDirectory().path)
        // Bytes equal block count times block size, using Long getters; for example, 1,000,000
        // blocks of 4096 bytes gives 4,096,000,000 without Int overflow.
        return stat.blockCountLong * stat.blockSizeLong
    }

    fun getAvailableStorage(): Long {
        val stat = StatFs(Environment.getExternalStorageDirectory().path)
        return stat.availableBlocksLong * stat.blockSizeLong
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        context = flutterPluginBinding.applicationContext
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "pellelio/device_info")
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // These are the Dart-side method strings, which differ from the Kotlin method names; any
        // other name gets notImplemented.
        when {
            call.method == "hasSIMCard" -> result.success(hasSimCard())
            call.method == "getMemTotal" -> result.success(getTotalMemory())
            call.method == "getMemUnused" -> result.success(getAvailableMemory())
            call.method == "getStorageTotal" -> result.success(getTotalStorage())
            call.method == "getStorageUnused" -> result.success(getAvailableStorage())
            else -> result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only the handler is removed here; context and channel stay set.
        channel.setMethodCallHandler(null)
    }
}
