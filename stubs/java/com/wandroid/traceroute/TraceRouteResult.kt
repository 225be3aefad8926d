// Stands in for com.wandroid:traceroute's TraceRouteResult (see TraceRoute.kt): the exit code (0 when
// the trace ran) and the traceroute's output, or the error.
package com.wandroid.traceroute

class TraceRouteResult(val code: Int, val message: String)
