/*
 * Holds TCP ping settings on top of the shared detect config; TcpPingDetectTask reads packet_size
 * as the ping timeout and session as the message count.
 */
package tech.fenmeria.radar.core.tcp

import tech.fenmeria.radar.core.base.DetectConfig

class TcpPingConfig(
        open: Boolean,
        total: Long,
        interval: Long,
        val packet_size: Long,
        val session: Long,
        hosts: MutableList<String>
) : DetectConfig(open, total, interval, hosts) {
    override fun toString(): String {
        return "TcpPingConfigModel(open=$open, total=$total, interval=$interval, hosts=$hosts, packet_size=$packet_size, session=$session)"
    }
}
