/*
 * Wraps raw ping output in a result code, a message and a parsed PingResult.
 */
package tech.fenmeria.radar.core.icmp

/**
 * Ping采样结果统一返回
 *
 */
class PingResponse {
    
    /**
     * 返回码
     * 0：正常
     *
     */
    var code = 0
    var message: String = ""
    
    var data: PingResult? = null
    
    companion object Factory {
        
        /**
         * Output counts as failed when it is null or blank, mentions unknown host or inaccessible
         * in any letter case, or lacks the ping statistics summary. Failures get code 500, the raw
         * text as message and an empty PingResult whose lossrate stays 1. Success leaves message
         * empty.
         */
        fun fromOutput(output: String?): PingResponse {
            if (output == null ||
                            output.isBlank() ||
                            output.contains("unknown host", true) ||
                            output.contains("inaccessible", true) ||
                            !output.contains("ping statistics", true)
            ) {
                return PingResponse().apply {
                    code = 500
                    message = output ?: "ping 执行失败"
                    data = PingResult()
                }
            }
            
            return PingResponse().apply {
                code = 0
                data = PingResult.parse(output)
            }
        }
    }
}
