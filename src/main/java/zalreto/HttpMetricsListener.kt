/*
 * Stamps each phase of an OkHttp call with System.currentTimeMillis and writes each phase's
 * duration into the shared ZalreToMetrics as the events arrive. OkHttp fires these hooks in call
 * order, so each end hook subtracts the stamp its start hook left. This covers DNS, TCP connect,
 * TLS, request headers and body, response body and the whole call. Some stamps, such as connection
 * acquire and release, connect failure and response header times, are kept but never turned into a
 * metric. One instance holds one set of stamps, so it suits one call at a time.
 */
package zalreto

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy

import okhttp3.Call
import okhttp3.Connection
import okhttp3.EventListener
import okhttp3.Handshake
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response

/**
 *    描述：记录 okhttp 请求各阶段耗时
 */
class HttpMetricsListener(val metricModel: ZalreToMetrics) : EventListener() {
	/**
	 * Every stamp starts at 0 and is set only by its own hook; end hooks read the matching start
	 * stamp.
	 */
	private var callStartTime: Long = 0
	private var dnsStartTime: Long = 0
	private var dnsEndTime: Long = 0
	private var connectStartTime: Long = 0
	private var secureConnectStartTime: Long = 0
	private var secureConnectEndTime: Long = 0
	private var connectEndTime: Long = 0
	private var connectFailedTime: Long = 0
	private var connectionAcquiredTime: Long = 0
	private var connectionReleasedTime: Long = 0
	private var requestHeadersStartTime: Long = 0
	private var requestHeadersEndTime: Long = 0
	private var requestBodyStartTime: Long = 0
	private var requestBodyEndTime: Long = 0
	private var responseHeadersStartTime: Long = 0
	private var responseHeadersEndTime: Long = 0
	private var responseBodyStartTime: Long = 0
	private var responseBodyEndTime: Long = 0
	private var callEndTime: Long = 0
	private var callFailedTime: Long = 0

	/**
	 * 整个请求结束 成功
	 */
	override fun callEnd(call: Call) {
		super.callEnd(call)
		callEndTime = System.currentTimeMillis()
		// Spans callStart to success; a start of 1000 and an end of 1250 give 250 ms.
		metricModel.http_request_cost = callEndTime - callStartTime
	}

	/**
	 * 整个请求结束 异常
	 */
	override fun callFailed(call: Call, ioe: IOException) {
		super.callFailed(call, ioe)
		callFailedTime = System.currentTimeMillis()
		// A failed call still writes http_request_cost, measured up to the moment of failure.
		metricModel.http_request_cost = callFailedTime - callStartTime
	}

	/**
	 * 整个请求开始
	 */
	override fun callStart(call: Call) {
		super.callStart(call)
		callStartTime = System.currentTimeMillis()
	}

	/**
	 * tcp 连接结束
	 */
	override fun connectEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy?, protocol: Protocol?) {
		super.connectEnd(call, inetSocketAddress, proxy, protocol)
		connectEndTime = System.currentTimeMillis()
		// The TLS handshake runs inside the connect span, and secureConnectEnd fires before
		// connectEnd, so subtracting ssl_handshake_cost leaves only TCP time. For example, a
		// connect from 100 to 185 with TLS from 130 to 180 gives 85 - 50 = 35. Plain HTTP leaves
		// ssl_handshake_cost at 0.
		metricModel.tcp_connect_cost = connectEndTime - connectStartTime - metricModel.ssl_handshake_cost
	}

	/**
	 * tcp 连接失败
	 */
	override fun connectFailed(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy?, protocol: Protocol?,
	                           e: IOException?) {
		super.connectFailed(call, inetSocketAddress, proxy, protocol, e)
		// Only stamped; no metric is written for a failed connect attempt.
		connectFailedTime = System.currentTimeMillis()
	}

	/**
	 * 开始 tcp 连接，可能已经被 tls，tunnel 等代理伪装过
	 */
	override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
		super.connectStart(call, inetSocketAddress, proxy)
		connectStartTime = System.currentTimeMillis()
	}

	/**
	 * 成功获取到 tcp 连接
	 */
	override fun connectionAcquired(call: Call, connection: Connection) {
		super.connectionAcquired(call, connection)
		connectionAcquiredTime = System.currentTimeMillis()
	}

	/**
	 * 连接被释放到连接池里面了
	 */
	override fun connectionReleased(call: Call, connection: Connection) {
		super.connectionReleased(call, connection)
		connectionReleasedTime = System.currentTimeMillis()
	}

	/**
	 * dns 请求结束
	 */
	override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>?) {
		super.dnsEnd(call, domainName, inetAddressList)
		dnsEndTime = System.currentTimeMillis()
		metricModel.dns_cost = dnsEndTime - dnsStartTime
		// Keeps the first resolved address as text, or an empty string when the list is null or
		// empty.
		metricModel.address = inetAddressList?.firstOrNull()?.hostAddress ?: ""
	}

	/**
	 * dns 请求开始
	 */
	override fun dnsStart(call: Call, domainName: String) {
		super.dnsStart(call, domainName)
		dnsStartTime = System.currentTimeMillis()
	}

	/**
	 * 发出 http request body 请求结束
	 */
	override fun requestBodyEnd(call: Call, byteCount: Long) {
		super.requestBodyEnd(call, byteCount)
		requestBodyEndTime = System.currentTimeMillis()
		metricModel.http_wrote_requst_cost = requestBodyEndTime - requestBodyStartTime
		// byteCount is the number of request-body bytes actually written.
		metricModel.body_size = byteCount
	}

	/**
	 * 开始发送 http request body 请求
	 */
	override fun requestBodyStart(call: Call) {
		super.requestBodyStart(call)
		requestBodyStartTime = System.currentTimeMillis()
	}

	/**
	 * 发送 http request headers 结束
	 */
	override fun requestHeadersEnd(call: Call, request: Request) {
		super.requestHeadersEnd(call, request)
		requestHeadersEndTime = System.currentTimeMillis()
		metricModel.http_wrote_head_cost = requestHeadersEndTime - requestHeadersStartTime
	}

	/**
	 * 开始发送 http request headers 请求
	 */
	override fun requestHeadersStart(call: Call) {
		super.requestHeadersStart(call)
		requestHeadersStartTime = System.currentTimeMillis()
	}

	/**
	 * 一个 http response 的从后端读数据结束
	 */
	override fun responseBodyEnd(call: Call, byteCount: Long) {
		super.responseBodyEnd(call, byteCount)
		responseBodyEndTime = System.currentTimeMillis()
		metricModel.http_read_body_cost = responseBodyEndTime - responseBodyStartTime
	}

	/**
	 * 一个 http response 的从后端读数据开始
	 */
	override fun responseBodyStart(call: Call) {
		super.responseBodyStart(call)
		responseBodyStartTime = System.currentTimeMillis()

		//第一次的response
		//发送的结束到收到第一个response的耗时
		metricModel.http_first_rsp_cost = responseBodyStartTime - requestBodyEndTime
	}

	/**
	 * 一个 http response 的头读取结束
	 */
	override fun responseHeadersEnd(call: Call, response: Response) {
		super.responseHeadersEnd(call, response)
		responseHeadersEndTime = System.currentTimeMillis()
	}

	/**
	 * 一个 http response 的头开始读
	 */
	override fun responseHeadersStart(call: Call) {
		super.responseHeadersStart(call)
		responseHeadersStartTime = System.currentTimeMillis()
	}

	/**
	 * TLS 握手结束
	 */
	override fun secureConnectEnd(call: Call, handshake: Handshake?) {
		super.secureConnectEnd(call, handshake)
		secureConnectEndTime = System.currentTimeMillis()
		// connectEnd subtracts this value from its span, so it has to be stored before connectEnd
		// runs.
		metricModel.ssl_handshake_cost = secureConnectEndTime - secureConnectStartTime
	}

	/**
	 * 开始 TLS 握手
	 */
	override fun secureConnectStart(call: Call) {
		super.secureConnectStart(call)
		secureConnectStartTime = System.currentTimeMillis()
	}
}
