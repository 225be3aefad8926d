package zalreto

/**
 * Filled in by HttpMetricsListener. Costs are in milliseconds and stay 0 when their events never
 * fire.
 */
class ZalreToMetrics {
  /**
   * 地址
   */
  var address: String = ""

  /**
   * 请求大小
   */
  var body_size: Long = 0

  /**
   * dns耗时
   */
  var dns_cost: Long = 0

  /**
   * TCP连接耗时（未包含SSL握手耗时）
   */
  var tcp_connect_cost: Long = 0

  /**
   * okhttp request总耗时
   */
  var http_request_cost: Long = 0

  /**
   * 发送 http 请求，到收到第一个 response 的耗时
   */
  var http_first_rsp_cost: Long = 0

  /**
   * 发送 http 请求头的耗时
   */
  var http_wrote_head_cost: Long = 0

  /**
   * 发送 http 请求体的耗时
   */
  var http_wrote_requst_cost: Long = 0

  /**
   * ssl握手耗时
   */
  var ssl_handshake_cost: Long = 0

  var http_read_body_cost:Long = 0
}
