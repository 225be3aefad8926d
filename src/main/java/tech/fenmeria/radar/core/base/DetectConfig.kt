package tech.fenmeria.radar.core.base

/**
 * A dial test's settings: whether it runs, how many probes, the seconds between them, and the
 * hosts it probes.
 */
open class DetectConfig(
    val open: Boolean,
    val total: Long,
    val interval: Long,
    val hosts: List<String>
)
