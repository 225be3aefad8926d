/*
 * Runs one ICMP ping probe per address and reports it. detect times a blocking run of the nested
 * Ping helper and turns its raw text into a PingResponse. It then stamps the configured packet
 * size onto the parsed data and sends a ReportData built from the timings, address, result code
 * and serialized data before calling onFinish. Ping launches the system ping command as a child
 * process and keeps it in a field guarded by its own lock, so destroyProcess can kill it from
 * another thread.
 */
package tech.fenmeria.radar.core.icmp

import report.ReportData
import report.ReportSender
import app.log2.IKLog
import app.net2.IpAddressUtils
import tech.fenmeria.radar.core.base.BaseDetectTask
import app.util8.RadarUtils.buildKey
import app.util8.RadarUtils.toStringSafe
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.concurrent.ScheduledExecutorService

public class IcmpPingDetectTask(
        params: IcmpPingConfig,
        dialRadarName: String,
        scheduler: ScheduledExecutorService
) :
        BaseDetectTask<IcmpPingConfig>(params, dialRadarName, scheduler) {
    
    override fun detect(
            address: String,
            params: IcmpPingConfig,
            parentTaskTag: String,
            onFinish: () -> Unit
    ) {
        
        // 初始化start time
        val startTime = System.currentTimeMillis()
        
        // Blocks until the child process ends; on failure the returned text may be empty or
        // partial, which fromOutput reports as code 500.
        val pingResult = Ping().ping(address, params.packet_cnt_per, params.packet_size)
        
        // 初始化end time
        val endTime = System.currentTimeMillis()
        
        val pingResponse = PingResponse.Factory.fromOutput(pingResult)
        // The parser cannot see the requested size, so it is copied from the config.
        pingResponse.data?.packet_size = params.packet_size
        
        IKLog.debug(logTag, "Icmp Ping 拨测结果", pingResult)
        
        // 上报拨测结果
        ReportData().let {
            it.mode = type()
            it.task_id = buildKey(parentTaskTag, taskIndex, type())
            it.dial_radar_name = dialRadarName
            
            it.start_time = startTime
            it.end_time = endTime
            it.host = address
            it.resp_code = pingResponse.code
            it.resp_error_msg = pingResponse.message
            
            it.radar_data = toStringSafe(pingResponse.data)
            ReportSender.send(it)
        }
        
        onFinish()
    }
    
    override fun type(): String = "icmpping"
    
    /**
     * Icmp Ping 采样工具，基于Linux Ping
     */
    class Ping {
        
        @Volatile
        private var process: Process? = null
        
        /**
         * Ping 采样
         *
         * @param packetCount 发包数量
         * @param packetSize 发包大小（bytes）
         * @return 原始字符串
         */
        fun ping(
                address: String,
                packetCount: Long,
                packetSize: Long
        ): String {
            
            // Addresses accepted by IpAddressUtils.isValidIp go to ping6 and all others, hostnames
            // included, go to ping; with count 4 and size 56 the second form reads ping -c 4 -s 56
            // host.
            val pingCmd =
                    if (IpAddressUtils.isValidIp(address)) {
                        "ping6 -c $packetCount -s $packetSize $address"
                    } else {
                        "ping -c $packetCount -s $packetSize $address"
                    }
            
            val sb = StringBuilder()
            var br: BufferedReader? = null
            
            try {
                
                synchronized(this) { process = Runtime.getRuntime().exec(pingCmd) }
                
                val cmdProcess = this.process!!
                
                br = BufferedReader(InputStreamReader(cmdProcess.inputStream))
                
                // Reads stdout line by line until end of stream, re-adding the newlines that
                // forEachLine strips.
                br.forEachLine { sb.append(it).append("\n") }
                
                this.process!!.waitFor()
            } catch (e: Throwable) {
                IKLog.debug("Icmp Ping", "ping 任务异常中断，cmd: $pingCmd")
                e.printStackTrace()
            } finally {
                try {
                    br?.close()
                } catch (e: Exception) {}
                destroyProcess()
            }
            
            return sb.toString()
        }
        
        fun destroyProcess() {
            synchronized(this) {
                this.process?.destroy()
                this.process = null
            }
        }
    }
}
