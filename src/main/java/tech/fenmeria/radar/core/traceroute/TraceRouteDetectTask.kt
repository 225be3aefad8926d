/*
 * Runs a traceroute probe and reports it. detect creates a Traceroute helper, which registers
 * callbacks on the TraceRoute library and starts it with a tracert-style argument array. The
 * success callback reports the trace text with code 0; the failure callback reports its code and
 * message with code 500. Both paths go through report, which wraps a TraceRouteResult as
 * radar_data and sends it, and then call onFinish.
 */
package tech.fenmeria.radar.core.traceroute

import com.wandroid.traceroute.TraceRoute
import java.util.concurrent.ScheduledExecutorService
import app.log2.IKLog
import report.ReportData
import report.ReportSender
import tech.fenmeria.radar.core.base.BaseDetectTask
import com.wandroid.traceroute.TraceRouteResult as TraceRouteOutput
import app.util8.RadarUtils.buildKey
import app.util8.RadarUtils.toStringSafe

class TraceRouteDetectTask(params: TraceRouteConfig, dialRadarName: String, scheduler: ScheduledExecutorService) : BaseDetectTask<TraceRouteConfig>(params, dialRadarName, scheduler) {

    override fun detect(address: String, params: TraceRouteConfig, parentTaskTag: String, onFinish: () -> Unit) {
        val hops: Long = params.hops
        val packet_cnt_per: Long = params.packet_cnt_per
        val packet_size: Long = params.packet_size
        // Taken before the trace starts, so the reported duration spans the whole run.
        val startTime = System.currentTimeMillis()

        Traceroute().traceroute4(
                address, hops, packet_cnt_per, packet_size,
                { output ->
                    IKLog.info(logTag, "traceroute 拨测结果：\n ${output.message}")
                    val endTime = System.currentTimeMillis()
                    // The finish marker is appended to the library's output text, so a stored
                    // detail shows that the trace completed.
                    val traceRouteResult = TraceRouteResult(params.packet_size, params.packet_cnt_per,
                            output.message + "traceroute finish\n")
                    report(parentTaskTag, traceRouteResult, startTime, endTime, address, 0)
                    onFinish()
                },
                { code, msg ->
                    val detail = "code: $code, error_msg: $msg"
                    IKLog.info(logTag, "traceroute 任务失败, $detail")

                    val endTime = System.currentTimeMillis()

                    // For example, code 3 with message x gives "code: 3, error_msg: x", which is
                    // used both as the result detail and as resp_error_msg.
                    report(parentTaskTag, TraceRouteResult(params.packet_size, params.packet_cnt_per, detail),
                            startTime, endTime, address, 500, detail)
                    onFinish()
                })

    }

    /**
     * errorMsg defaults to empty, so success reports carry a blank resp_error_msg.
     */
    fun report(parentTaskTag: String, traceRouteResult: TraceRouteResult, startTime: Long, endTime: Long, host: String, respCode: Int, errorMsg: String = "") {
        val reportData = ReportData()
        reportData.mode = type()
        reportData.task_id = buildKey(parentTaskTag, taskIndex, type())
        reportData.dial_radar_name = dialRadarName
        reportData.start_time = startTime
        reportData.end_time = endTime
        reportData.host = host
        reportData.resp_code = respCode
        // 结果信息
        reportData.resp_error_msg = errorMsg
        // 雷达数据
        reportData.radar_data = toStringSafe(traceRouteResult)
        ReportSender.send(reportData)
    }

    class Traceroute {

        fun traceroute4(address: String, hops: Long, packet_cnt_per: Long, packet_size: Long,
                        onSuccess: (TraceRouteOutput) -> Unit,
                        onFailed: (Int, String) -> Unit) {

            // With hops 30, packet_cnt_per 3 and packet_size 60, the array becomes tracert, -m,
            // 30, -q, 3, address, 60.
            val ss = arrayOf("tracert", "-m", hops.toString(), "-q", packet_cnt_per.toString(), address, packet_size.toString())
            TraceRoute.setCallback {
                success {
                    onSuccess(it)

                }

                failed { code, msg ->
                    onFailed(code, msg)
                }

                // Intermediate hop updates are dropped; only the final success or failure is
                // reported.
                update {
                    // 忽略中途内容
                }
            }
            TraceRoute.traceRoute(ss)

        }
    }

    /**
     * Used both as the report mode and in task_id.
     */
    override fun type() = "tracert"
}
