/*
 * Wraps a Flutter MethodChannel.Result so that callers on any thread can answer it through one
 * shared main-looper Handler. success and error take the stored result and clear the field before
 * posting. Only the first such call reaches the channel, and any later one posts a delivery to
 * null that does nothing.
 */
package app.bitmap

import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.MethodChannel

// Delivers a channel result at most once, always on the main thread.
class PendingResult(private var result: MethodChannel.Result?) {

    fun success(result: Any?) {

        val toSubmit = this.result
        this.result = null
        mainHandler.post {
            deliverSuccess(
                toSubmit,
                result
            )
        }
    }

    fun error(errorCode: String, errorMessage: String? = null, errorDetails: Any? = null) {
        val toSubmit = this.result
        this.result = null
        mainHandler.post {
            deliverError(
                toSubmit, errorCode, errorMessage, errorDetails
            )
        }
    }

    fun replyNotImplemented() {
        // Unlike success and error, this reads the field when the posted task runs, so it does
        // nothing if a reply was already taken.
        mainHandler.post { deliverNotImplemented(this@PendingResult) }
    }

    companion object {
        private val mainHandler = Handler(Looper.getMainLooper())

        private fun deliverNotImplemented(pendingResult: PendingResult) {
            pendingResult.result?.notImplemented()
        }

        private fun deliverSuccess(result: MethodChannel.Result?, o: Any?) {
            result?.success(o)
        }

        private fun deliverError(
            result: MethodChannel.Result?,
            errorCode: String,
            errorMessage: String?,
            errorDetails: Any?
        ) {
            result?.error(errorCode, errorMessage, errorDetails)
        }
    }

}
