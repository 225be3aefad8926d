package tech.fenmeria.radar.core.base

/**
 * One kind of dial test (ICMP, TCP, HTTP, traceroute) over its config's hosts, run by
 * RadarDetectExecutor one after another.
 */
interface DetectTask {

    /**
     * Runs the probes; the callback is told once, when they are all done or when the task stopped.
     * parentTag is the executor run's tag, which goes into each report's task id.
     */
    fun execute(parentTag: String, callback: DetectCallback)

    /** The mode name the reports carry: icmpping, tcpping, zalreto or tracert. */
    fun type(): String

    /** Runs no further probe; the one in flight finishes. */
    fun stop()
}
