/*
 * Settings for an ICMP ping probe: open, total, interval and hosts go straight to DetectConfig,
 * while packets per ping and packet size in bytes become the ping command's -c and -s options.
 */
package tech.fenmeria.radar.core.icmp

import tech.fenmeria.radar.core.base.DetectConfig

/**
 * Icmp Ping 拨测参数
 *
 */
class IcmpPingConfig(
    
    open: Boolean,
    
    total: Long,
    
    interval: Long,
    
    /**
     * 每次ping发包数量
     */
    val packet_cnt_per: Long,
    
    /**
     * 发包大小
     */
    val packet_size: Long, // 发包大小 in Bytes
    
    hosts: List<String>
) : DetectConfig(
    open,
    total,
    interval,
    hosts
) {
    
    
    override fun toString(): String {
        return "IcmpPingConfigModel(open=$open, total=$total, interval=$interval, hosts=$hosts, packet_cnt_per=$packet_cnt_per, packet_size=$packet_size)"
    }
    
}
