package tech.fenmeria.radar.core.traceroute

/**
 * TraceRoute 拨测结果
 */
class TraceRouteResult(
        val packet_size: Long,
        val packet_cnt_per: Long,
        val detail: String
)
