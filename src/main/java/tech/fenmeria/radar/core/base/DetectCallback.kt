package tech.fenmeria.radar.core.base

/**
 * How a DetectTask ends: all its probes ran, or it stopped early (closed, stopped or failed), with
 * the reason.
 */
interface DetectCallback {
    /**
     * Called instead of onComplete; msg says why the task stopped.
     */
    fun onInterrupted(msg: String)

    fun onComplete()
}
