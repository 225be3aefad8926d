package tech.fenmeria.radar.core.base

import app.log2.IKLog
import app.util8.RadarUtils.repeatElements
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * A dial test over its config: each host is probed `total` times in a row (hosts [a, b] with total
 * 2 run a, a, b, b), one probe at a time, `interval` seconds apart on the scheduler. A subclass
 * probes one address in detect and calls onFinish once when its report is sent.
 */
abstract class BaseDetectTask<C : DetectConfig>(
    val params: C,
    val dialRadarName: String,
    val scheduler: ScheduledExecutorService
) : DetectTask {

    /** The probe's place in this run (0 for the first), part of each report's task id. */
    @Volatile
    var taskIndex: Int = 0

    @Volatile
    private var stopped = false

    val logTag: String
        get() = "LuBanRadar-" + type()

    abstract fun detect(address: String, params: C, parentTaskTag: String, onFinish: () -> Unit)

    override fun execute(parentTag: String, callback: DetectCallback) {
        if (!params.open) {
            callback.onInterrupted(type() + " is closed")
            return
        }
        // Each host is repeated total times. An empty result, e.g. no hosts, completes at once
        // without probing.
        val addresses = params.hosts.repeatElements(params.total)
        if (addresses.isEmpty()) {
            callback.onComplete()
            return
        }
        probe(addresses, 0, parentTag, callback)
    }

    /**
     * The next probe is scheduled only from onFinish, so probes never overlap. A detect that never
     * calls onFinish leaves the callback untold.
     */
    private fun probe(addresses: List<String>, index: Int, parentTag: String, callback: DetectCallback) {
        // Checked before each probe, so stop() takes effect at the next one.
        if (stopped) {
            callback.onInterrupted(type() + " stopped")
            return
        }
        // Set before detect so this probe's report carries its index.
        taskIndex = index
        try {
            detect(addresses[index], params, parentTag) {
                // After the last address the task completes without waiting another interval.
                if (index + 1 >= addresses.size) {
                    callback.onComplete()
                } else {
                    scheduler.schedule({ probe(addresses, index + 1, parentTag, callback) },
                        params.interval, TimeUnit.SECONDS)
                }
            }
        } catch (e: Exception) {
            // Only an exception thrown synchronously by detect lands here, and it ends the whole
            // task.
            IKLog.warn(logTag, "probe of " + addresses[index] + " failed: " + e)
            callback.onInterrupted(e.toString())
        }
    }

    override fun stop() {
        stopped = true
    }
}
