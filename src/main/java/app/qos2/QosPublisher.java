/*
 * Deduplicates QoS messages before sending. publish builds a key from the QoS level, message id
 * and user id. It returns the source packet the first time a key is seen and returns null for
 * repeats until the entry expires after cacheTimeout seconds. The cache is one static instance
 * shared by every publisher.
 */
package app.qos2;

import java.util.concurrent.TimeUnit;

import app.config.AppEnv;
import app.expiry.TimedCache;
import app.log2.IKLog;
import app.store.TimedSetStore;
import conn.codec.ConnPacket;
import qos.QosMsgProtocol;

public class QosPublisher {
  public static final TimedCache<String> dedupCache = new TimedCache<>(new TimedSetStore(AppEnv.getContext(),
      AppEnv.getConfig().getExecutor(), "0"));

  public synchronized ConnPacket publish(
      QosMsgProtocol qosMsgProtocol) {
    String id = buildId(qosMsgProtocol);
    // Check and mark happen under the class lock, the same lock the static helpers use, so
    // two publisher instances cannot interleave between them.
    synchronized (QosPublisher.class) {
    if (isNewId(id)) {
      markSent(id);
      IKLog.info("QosMsgPublish",
          "发布消息: inner publish id=" + id + ", qos-msg=" + qosMsgProtocol);
      return qosMsgProtocol.getSource();
    }
    }
    IKLog.verbose("QosMsgPublish", "发现重复消息: inner publish id=" + id);
    return null;
  }

  /**
   * After clearing, any key seen earlier can publish again.
   */
  public synchronized static void clearCache() {
    dedupCache.clear();
  }

  public synchronized static void markSent(String id) {
    long duration = AppEnv.getConfig().cacheTimeout;
    // 过期的时间
    dedupCache.put(id, duration, TimeUnit.SECONDS);
  }

  public synchronized static boolean containsId(String id) {
    return dedupCache.contains(id);
  }

  public final boolean isNewId(String id) {
    return !containsId(id);
  }

  public final String buildId(QosMsgProtocol msg) {
    // For example, level 1, message id 42 and uid 7 give the key "1-42-7".
    return msg.getQosLevel() + "-" + msg.getMsgId() + "-" + msg.getUid();
  }
}
