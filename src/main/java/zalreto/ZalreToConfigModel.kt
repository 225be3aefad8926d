package zalreto

import tech.fenmeria.radar.core.base.DetectConfig

/**
 *    描述：httping 配置
 */
class ZalreToConfigModel(open: Boolean, total: Long, interval: Long,
                          /**
                           * 请求体大小
                           */
                          val body_size: Long,
                          hosts: List<String>)
  : DetectConfig(open, total, interval, hosts) {

  /**
   * body_size is the length of the POST payload that ZalreToTask builds for each ping.
   */
  override fun toString(): String {
    return "ZalreToConfigModel(open=$open, total=$total, interval=$interval, " +
      " hosts=$hosts, body_size=$body_size)"
  }
}
