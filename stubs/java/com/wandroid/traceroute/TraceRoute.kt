// Stands in for the traceroute library com.wandroid:traceroute (TraceRoute, TraceRouteResult and the
// callback DSL): its traceroute is native code, and it was published on JCenter only, not on Maven
// Central. Same entry points, only those the dial radar calls (setCallback { success; failed;
// update }, traceRoute(args)); the work is done with the system's ping (iputils): one ping per probe
// with a growing TTL (-t), so each hop that drops the packet answers "Time to live exceeded", as
// traceroute's probes make them answer.
package com.wandroid.traceroute

import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.concurrent.TimeUnit

object TraceRoute {

    @Volatile
    private var callback: SimpleTraceRouteCallback? = null

    fun setCallback(block: SimpleTraceRouteCallback.() -> Unit) {
        callback = SimpleTraceRouteCallback().apply(block)
    }

    /**
     * args as traceroute's command line: the program name, then -m max_ttl (30), -q nqueries (3),
     * -w waittime (seconds, 5), the host and the packet length (60). The callback hears each hop's
     * line, then success with the whole output (code 0) or failed with a code and message.
     */
    @Synchronized
    fun traceRoute(args: Array<String>, async: Boolean = false): TraceRouteResult? {
        if (async) {
            Thread { run(args) }.start()
            return null
        }
        return run(args)
    }

    private fun run(args: Array<String>): TraceRouteResult {
        val listener = callback
        val result = try {
            trace(Options.parse(args), listener)
        } catch (e: Exception) {
            TraceRouteResult(-1, e.toString())
        }
        if (result.code == 0) {
            listener?.onSuccess(result)
        } else {
            listener?.onFailed(result.code, result.message)
        }
        return result
    }

    private class Options(val maxTtl: Int, val queries: Int, val waitSeconds: Int, val host: String, val packetLength: Int) {
        companion object {
            fun parse(args: Array<String>): Options {
                var maxTtl = 30
                var queries = 3
                var wait = 5
                val operands = ArrayList<String>()
                var i = 1
                while (i < args.size) {
                    when (args[i]) {
                        "-m" -> maxTtl = args[++i].toInt()
                        "-q" -> queries = args[++i].toInt()
                        "-w" -> wait = args[++i].toInt()
                        else -> operands.add(args[i])
                    }
                    i++
                }
                require(operands.isNotEmpty()) { "no host given" }
                val length = if (operands.size > 1) operands[1].toInt() else 60
                return Options(maxTtl.coerceIn(1, 255), queries.coerceIn(1, 10), wait.coerceAtLeast(1), operands[0], length)
            }
        }
    }

    private val REPLY = Regex("bytes from ([0-9A-Za-z.:%\\-]+?):? .*?time=([0-9.]+) ?ms")
    private val EXCEEDED = Regex("From ([0-9A-Za-z.:%\\-]+?):? .*(Time to live exceeded|Time exceeded)", RegexOption.IGNORE_CASE)

    private fun trace(options: Options, listener: SimpleTraceRouteCallback?): TraceRouteResult {
        val text = StringBuilder()
        val head = "traceroute to ${options.host}, ${options.maxTtl} hops max, ${options.packetLength} byte packets"
        text.append(head).append('\n')
        listener?.onUpdate(head)
        val dataSize = (options.packetLength - 28).coerceAtLeast(0)
        for (ttl in 1..options.maxTtl) {
            val line = StringBuilder(String.format("%2d ", ttl))
            var hop: String? = null
            var reached = false
            for (q in 1..options.queries) {
                val started = System.nanoTime()
                val probe = ping(options.host, ttl, options.waitSeconds, dataSize)
                if (probe.exitCode > 1) {
                    return TraceRouteResult(probe.exitCode, probe.output.ifBlank { "ping failed: exit ${probe.exitCode}" })
                }
                val reply = REPLY.find(probe.output)
                val exceeded = EXCEEDED.find(probe.output)
                val from = reply?.groupValues?.get(1) ?: exceeded?.groupValues?.get(1)
                if (from == null) {
                    line.append(" *")
                    continue
                }
                if (hop != from) {
                    line.append(' ').append(from)
                    hop = from
                }
                val ms = reply?.groupValues?.get(2)?.toDoubleOrNull()
                    ?: (System.nanoTime() - started) / 1_000_000.0
                line.append(String.format("  %.3f ms", ms))
                if (reply != null) {
                    reached = true
                }
            }
            text.append(line).append('\n')
            listener?.onUpdate(line.toString())
            if (reached) {
                break
            }
        }
        return TraceRouteResult(0, text.toString())
    }

    private class Probe(val exitCode: Int, val output: String)

    private fun ping(host: String, ttl: Int, waitSeconds: Int, dataSize: Int): Probe {
        val process = ProcessBuilder("ping", "-n", "-c", "1", "-t", ttl.toString(), "-W", waitSeconds.toString(),
            "-s", dataSize.toString(), host).redirectErrorStream(true).start()
        val output = BufferedReader(InputStreamReader(process.inputStream)).use { it.readText() }
        if (!process.waitFor(waitSeconds + 5L, TimeUnit.SECONDS)) {
            process.destroy()
            return Probe(1, output)
        }
        return Probe(process.exitValue(), output)
    }
}
