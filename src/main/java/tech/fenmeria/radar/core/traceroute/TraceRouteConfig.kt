/*
 * Holds traceroute settings on top of the shared detect config. TraceRouteDetectTask passes hops,
 * packet_cnt_per and packet_size as the -m and -q values and the trailing size argument.
 */
package tech.fenmeria.radar.core.traceroute

import tech.fenmeria.radar.core.base.DetectConfig

/**
 * TraceRoute 拨测配置
 */
class TraceRouteConfig(
        open: Boolean,
        total: Long,
        interval: Long,
        val packet_cnt_per: Long,
        val packet_size: Long,
        val hops: Long,
        hosts: MutableList<String>
) : DetectConfig(open, total, interval, hosts) {
    override fun toString(): String {
        return "TraceRouteConfigModel(open=$open, total=$total, interval=$interval, packet_cnt_per=$packet_cnt_per, packet_size=$packet_size, hops=$hops)"
    }
}
