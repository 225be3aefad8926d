/*
 * Runs one TCP ping probe against an address and reports the outcome. detect resolves the address,
 * and an invalid one is reported at once with code 500 and zero duration. Otherwise pingHost opens
 * a TcpPingConnection and sends the device uid; once that send succeeds, TcpPingCallback runs the
 * ping. Each outcome reaches detect's closure as a PingReport. The closure turns it into
 * ReportData keyed by parent tag, taskIndex and type, hands it to ReportSender, and then calls
 * onFinish so the caller can move on.
 */
package tech.fenmeria.radar.core.tcp

import android.text.TextUtils
import app.atom.AtomManager
import tcpping.PingCallback
import app.log2.IKLog
import network.AddressUtils
import ping.PingListener
import ping.PingReport
import report.ReportData
import report.ReportSender
import tcpping.TcpPingConnection
import tech.fenmeria.radar.LuBanRadar
import tech.fenmeria.radar.core.base.BaseDetectTask
import app.util8.RadarUtils.buildKey
import app.util8.RadarUtils.toStringSafe
import java.util.concurrent.ScheduledExecutorService

class TcpPingDetectTask(config: TcpPingConfig, dialRadarName: String, scheduler: ScheduledExecutorService) : BaseDetectTask<TcpPingConfig>(config, dialRadarName, scheduler) {

    /**
     * 开始 Ping 拨测
     */
    override fun detect(address: String, config: TcpPingConfig, parentTaskTag: String, onFinish: () -> Unit) {
        // packet_size is passed on as the timeout argument of ping(), and session as the message
        // count of the connection.
        val timeout: Long = config.packet_size
        val messageNumber: Long = config.session
        // 解析域名
        val socketAddress = AddressUtils.toSocketAddress(address)
        // 地址无效
        if (!AddressUtils.isValid(socketAddress)) {
            // No probe runs on this path, so start_time and end_time below are the same instant
            // and the report shows zero duration.
            val startTime = System.currentTimeMillis()
            val report = PingReport()
            report.errorCode = 500
            report.errorMsg = "invalid address: " + address
            report.isSuccess = false

            val reportData = ReportData()
            reportData.mode = type()
            reportData.task_id = buildKey(parentTaskTag, taskIndex, type())
            reportData.dial_radar_name = dialRadarName
            reportData.start_time = startTime
            reportData.end_time = startTime
            reportData.host = address
            reportData.resp_code = report.errorCode
            reportData.resp_error_msg = report.errorMsg
            reportData.radar_data = toStringSafe(report.data)

            ReportSender.send(reportData)
            // onFinish is still called on this path, so a bad address does not stall the caller.
            onFinish()
            return
        }
        // Reached only after isValid accepted the resolved address; host and port come from it
        // rather than from the raw string.
        val host = socketAddress!!.hostName
        val port = socketAddress.port

        // Measured before the connection is opened, so end_time minus start_time covers connect,
        // uid send and ping together.
        val startTime = System.currentTimeMillis()
        // 进行 tcp ping 操作
        pingHost(host, port, messageNumber, timeout) { pingReport ->
            val finishTime = System.currentTimeMillis()

            val reportData = ReportData()
            reportData.mode = type()
            reportData.task_id = buildKey(parentTaskTag, taskIndex, type())
            reportData.dial_radar_name = dialRadarName
            reportData.start_time = startTime
            reportData.end_time = finishTime
            reportData.host = address
            reportData.resp_code = pingReport.errorCode
            reportData.resp_error_msg = pingReport.errorMsg
            reportData.radar_data = toStringSafe(pingReport.data)

            ReportSender.send(reportData)
            IKLog.debug(logTag, "Tcp Ping 拨测结果", pingReport)

            onFinish()
        }
    }

    fun pingHost(host: String, port: Int, messageNumber: Long, timeout: Long, onResult: (PingReport) -> Unit) {
        // The connection is created per call and closed by TcpPingCallback on every outcome.
        val pingConnection = TcpPingConnection(LuBanRadar.getInstance().context, host, port, messageNumber, 10L)
        val uid = AtomManager.getInstance().deviceInfo.uid
        // 空 uid 按 0 处理
        val uidLong = if (TextUtils.isEmpty(uid)) 0L else uid.toLong()
        pingConnection.send(uidLong, TcpPingCallback(pingConnection, timeout, onResult))
    }

    override fun type() = "tcpping"

    /**
     * Chains the two steps: a failed uid send becomes a failed PingReport, and a successful one
     * starts the ping. All three end paths deliver one report and then close the connection.
     */
    class TcpPingCallback(val pingConnection: TcpPingConnection, val timeout: Long, val onResult: (PingReport) -> Unit) : PingCallback {
        override fun onFailure(respCode: Int, cause: Throwable, nanoPing: Long) {
            val pingReport = PingReport()
            pingReport.isSuccess = false
            pingReport.errorCode = respCode
            // The failure report carries the send's response code and the throwable's text, and
            // has no ping data.
            pingReport.errorMsg = cause.toString()

            onResult.invoke(pingReport)
            pingConnection.close()
        }

        override fun onSuccess(nanoPing: Long) {
            pingConnection.ping(timeout, 10L, object : PingListener {
                override fun onFailure(code: Int, errorMsg: String, cause: Throwable?, report: PingReport) {
                    onResult.invoke(report)
                    pingConnection.close()
                }

                override fun onSuccess(report: PingReport) {
                    onResult.invoke(report)
                    pingConnection.close()
                }

            })

        }
    }
}
