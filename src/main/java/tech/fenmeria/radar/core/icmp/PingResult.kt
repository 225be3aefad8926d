/*
 * Holds the summary numbers of one ping run, which parse extracts from the text output with
 * regular expressions. Each parsed metric falls back to 0 when its pattern does not match, and the
 * full text is kept in origin_data.
 */
package tech.fenmeria.radar.core.icmp

import app.util8.RadarUtils.safelyToFloat
import app.util8.RadarUtils.safelyToInt

/**
 * Ping 单次采样结果
 *
 */
public class PingResult {
    
    
    // 发包数目
    var transmitted: Int = 0
    
    // 收包数目
    var received: Int = 0
    
    // 丢包率
    var lossrate: Float = 1f
    
    // 最小RTT
    var rttmin: Int = 0
    
    // 平均RTT
    var rttavg: Int = 0
    
    // 最大RTT
    var rttmax: Int = 0
    
    // RTT标准差
    var stddev: Int = 0
    
    // 实测TTL
    var ttl_current: Int = 0
    
    // 原始数据
    var origin_data: String = ""
    
    /**
     * 单包大小
     */
    var packet_size: Long = 0L
    
    companion object {
        
        private const val MATCH_TRANSMITTED = "[0-9]+(?= *packets transmitted)" // 发包数目匹配
        
        /**
         * The optional word lets both "3 received" and "3 packets received" match.
         */
        private const val MATCH_RECEIVED = "[0-9]+(?= *(packets )?received)" // 收包数目匹配
        
        private const val MATCH_LOSS = "[0-9.]+(?=% *packet loss)" // 丢包率匹配
        
        /**
         * The lookbehind accepts either the stddev or the mdev label and captures only the
         * slash-separated numbers after it.
         */
        private const val MATCH_STATIC =
                "(?<=min/avg/max/((stddev)|(mdev)) = )[0-9./]+" // RTT静态指标
        
        /**
         * Takes the digits after the first ttl= in the output, such as 64 from ttl=64.
         */
        private const val MATCH_TTL = "(?<=ttl=)[0-9]+(?=\\b)" // Icmp返回包 ttl字断匹配
        
        fun parse(pingResultStr: String): PingResult {
            val result = PingResult()
            // 使用 Kotlin 的 Regex 和 find 方法来进行正则表达式匹配
            result.transmitted =
                    Regex(MATCH_TRANSMITTED).find(pingResultStr)?.value?.safelyToInt()
                            ?: 0
            result.received =
                    Regex(MATCH_RECEIVED).find(pingResultStr)?.value?.safelyToInt()
                            ?: 0
            result.lossrate =
                    Regex(MATCH_LOSS).find(pingResultStr)?.value?.safelyToFloat()
                            ?: 0f
            // The text gives a percentage, so 25% becomes 0.25; with no match the result is 0, not
            // the class default of 1.
            result.lossrate /= 100f
            // 如果匹配到多个，取第一个；如果不匹配，返回默认值
            result.ttl_current =
                    Regex(MATCH_TTL).find(pingResultStr)?.value?.safelyToInt(0)
                            ?: 0
            
            result.origin_data = pingResultStr
            // RTT静态指标
            Regex(MATCH_STATIC).find(pingResultStr)?.value?.let { text ->
                // 指标解析（严格匹配）
                if (!text.isNullOrBlank()) {
                    val res = text.split('/')
                    // Exactly four parts are required; any other count leaves all four RTT fields
                    // at 0.
                    if (res.size == 4) {
                        // For 10.123/12.456/15.789/2.001 the Int conversion truncates to 10, 12,
                        // 15 and 2.
                        result.rttmin = res[0].safelyToFloat().toInt()
                        result.rttavg = res[1].safelyToFloat().toInt()
                        result.rttmax = res[2].safelyToFloat().toInt()
                        result.stddev = res[3].safelyToFloat().toInt()
                    }
                }
            }
            return result
        }
    }
}
