/*
 * Runs one HTTP ping per detect call. Each ping gets a fresh OkHttp client wired to an
 * HttpMetricsListener, POSTs a zero-filled body of the configured size, reads the whole response
 * and reports the timings through ReportSender. Success reports resp_code 0; any exception is
 * caught, mapped by toRespCode and reported with whatever metrics were gathered so far.
 */
package zalreto

import java.net.MalformedURLException
import java.net.ProtocolException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.net.UnknownServiceException
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

import javax.net.ssl.SSLException

import okhttp3.CacheControl
import okhttp3.ConnectionPool
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

import network.SslSettings

import app.log2.IKLog
import app.util8.RadarUtils.buildKey
import app.util8.RadarUtils.toStringSafe

import report.ReportData
import report.ReportSender

import tech.fenmeria.radar.core.base.BaseDetectTask

/**
 * http ping 拨测任务
 */
class ZalreToTask(params: ZalreToConfigModel, dialRadarName: String, scheduler: ScheduledExecutorService)
  : BaseDetectTask<ZalreToConfigModel>(params, dialRadarName, scheduler) {

  override fun type(): String {
    return "zalreto"
  }

  /**
   * 执行探测，回调结果
   */
  override fun detect(address: String, params: ZalreToConfigModel, parentTaskTag: String,
                      onFinish: () -> Unit) {
    // A new metrics object and a new client on each detect keep one ping's timings apart from any
    // other.
    val metrics = ZalreToMetrics()
    val client = createClient(metrics)

    // Set here too, so a failure while building the request still reports a start time.
    var startTime: Long = System.currentTimeMillis()
    try {

      val postData = ByteArray(params.body_size.toInt())
      val request = Request.Builder()
        .cacheControl(CacheControl.Builder().noCache().build())
        .url(address)
        .post(RequestBody.create(MediaType.parse("application/octet-stream"), postData))
        .build()

      // Stamped again so the reported span starts at the network call, not at request building.
      startTime = System.currentTimeMillis()

      val response = client.newCall(request)
        .execute()
      val body = response.body()?.source()
      // Requesting Long.MAX_VALUE bytes makes Okio read until the body ends, so the listener's
      // response-body timing covers the full download.
      body?.request(Long.MAX_VALUE)
      response.body()?.source()?.buffer()?.readString(Charsets.UTF_8)

      val endTime = System.currentTimeMillis()
      val radarData = toStringSafe(metrics)
      IKLog.info(logTag, "http ping 拨测结束，结果：$radarData")
      ReportSender.send(
        ReportData().apply {
          mode = type()
          task_id = buildKey(parentTaskTag, taskIndex, type())
          dial_radar_name = this@ZalreToTask.dialRadarName
          start_time = startTime
          end_time = endTime
          host = address
          resp_code = 0
          resp_error_msg = ""
          radar_data = radarData
        })
    } catch (e: Exception) {
      val endTime = System.currentTimeMillis()
      val radarData = toStringSafe(metrics)
      IKLog.debug(logTag, "http ping 失败[$e]，结果：$radarData")
      ReportSender.send(
        ReportData().apply {
          mode = type()
          task_id = buildKey(parentTaskTag, taskIndex, type())
          dial_radar_name = this@ZalreToTask.dialRadarName
          start_time = startTime
          end_time = endTime
          host = address
          // The code comes from the exception's type; the message falls back to the class name
          // when it is null.
          resp_code = toRespCode(e)
          resp_error_msg = e.message ?: e.javaClass.name
          radar_data = radarData
        })
    }
    // Runs after either report, success or failure.
    onFinish.invoke()
  }

  fun createClient(metrics: ZalreToMetrics): OkHttpClient {
    // A pool holding at most one idle connection for 1 ms stops connections from lingering after
    // the ping.
    val builder = OkHttpClient.Builder()
      .connectTimeout(15, TimeUnit.SECONDS)
      .writeTimeout(20, TimeUnit.SECONDS)
      .readTimeout(20, TimeUnit.SECONDS)
      .cache(null)
      .eventListener(HttpMetricsListener(metrics))
      .connectionPool(ConnectionPool(1, 1, TimeUnit.MILLISECONDS))

    // With retries off, a failed connect is reported as a single failure instead of being tried
    // again.
    return builder
      .sslSocketFactory(SslSettings.sslContext.socketFactory, SslSettings.trustManager)
      .hostnameVerifier(SslSettings.hostnameVerifier)
      .retryOnConnectionFailure(false)
      .build()
  }

  fun <E : Exception> toRespCode(e: E): Int {
    // Branches are checked in order, so more specific types come before IOException: an
    // SSLException gets 10020, not 10040. Timeouts share 10030 with socket errors, and unlisted
    // types get 10000.
    return when (e) {
      is UnknownHostException -> 10010
      is SSLException -> 10020
      is javax.security.cert.CertificateException -> 10020
      is SocketException -> 10030
      is SocketTimeoutException -> 10030
      is ProtocolException -> 10000
      is MalformedURLException -> 10000
      is RejectedExecutionException -> 10000
      is UnknownServiceException -> 10000
      is java.net.URISyntaxException -> 10000
      is java.io.IOException -> 10040
      else -> 10000
    }
  }
}
