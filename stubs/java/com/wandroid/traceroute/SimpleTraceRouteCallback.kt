// Stands in for com.wandroid:traceroute's SimpleTraceRouteCallback (see TraceRoute.kt): the blocks
// that TraceRoute.setCallback { success { }; failed { code, msg -> }; update { } } sets.
package com.wandroid.traceroute

class SimpleTraceRouteCallback {
    private var onSuccess: ((TraceRouteResult) -> Unit)? = null
    private var onFailed: ((Int, String) -> Unit)? = null
    private var onUpdate: ((String) -> Unit)? = null

    fun success(block: (TraceRouteResult) -> Unit) {
        onSuccess = block
    }

    fun failed(block: (Int, String) -> Unit) {
        onFailed = block
    }

    fun update(block: (String) -> Unit) {
        onUpdate = block
    }

    internal fun onSuccess(result: TraceRouteResult) {
        onSuccess?.invoke(result)
    }

    internal fun onFailed(code: Int, message: String) {
        onFailed?.invoke(code, message)
    }

    internal fun onUpdate(text: String) {
        onUpdate?.invoke(text)
    }
}
