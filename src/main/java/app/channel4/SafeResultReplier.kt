/*
 * Wraps a Flutter MethodChannel.Result so that only the first of success, error or notImplemented
 * reaches it, always delivered on the main thread through one shared main-looper Handler. Each
 * reply method sets the flag, detaches the result and posts the matching dispatch; later calls
 * return without effect.
 */
package app.channel4

import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class SafeResultReplier(
    var result: MethodChannel.Result?,
    val call: MethodCall? = null
) {
    private var replied = false

    init {
        // Reading the companion's handler here forces it to be created when the first instance is
        // built.
        mainHandler.hasMessages(0)
    }

    fun notImplemented() {
        if (replied) return
        replied = true
        // Clearing the field leaves the posted task as the only holder of the result.
        val pendingResult = result
        result = null
        mainHandler.post { dispatchNotImplemented(pendingResult) }
    }

    fun success(value: Any?) {
        if (replied) return
        replied = true
        val pendingResult = result
        result = null
        mainHandler.post { dispatchSuccess(pendingResult, value) }
    }

    fun error(code: String, message: String? = null, details: Any? = null) {
        if (replied) return
        replied = true
        val pendingResult = result
        result = null
        mainHandler.post { dispatchError(pendingResult, code, message, details) }
    }

    companion object {
        private val mainHandler = Handler(Looper.getMainLooper())

        private fun dispatchNotImplemented(result: MethodChannel.Result?) {
            result?.notImplemented()
        }

        private fun dispatchSuccess(result: MethodChannel.Result?, value: Any?) {
            // An IllegalStateException thrown by success is caught and dropped.
            try {
                result?.success(value)
            } catch (_: IllegalStateException) {
            }
        }

        private fun dispatchError(
            result: MethodChannel.Result?,
            code: String,
            message: String?,
            details: Any?
        ) {
            result?.error(code, message, details)
        }
    }
}
