/*
 * Persists two qos timing values as longs in the shared Qos_Msg_Timeout_Store preferences file,
 * each under its own key. One is a cache timeout with a default of 600 and the other an ack
 * interval with a default of 5. The setters ignore zero or negative input and write only when the
 * value changes, asynchronously with apply.
 */
package app.net.connection;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.AppEnv;

/**
 * QOS消息相关时间设置
 * <p>
 * 1、缓存时长
 * 2、确认间隔
 */
public class QosTimeouts {

    /**
     * 消息缓存时长存储
     */
    public final static CacheTimeoutStore cacheTimeoutStore = new CacheTimeoutStore(AppEnv.getContext(), 600);

    /**
     * 消息确认间隔存储
     */
    public final static AckIntervalStore ackIntervalStore = new AckIntervalStore(AppEnv.getContext(), 5);

    public static void setCacheTimeout(long second) {
        // Unlike ConnectionTimeouts, there is no upper bound here, so any positive long is stored.
        if (second > 0) {
            CacheTimeoutStore store = cacheTimeoutStore;
            // Skipping an equal value avoids a redundant write.
            if (store.getValue() != second) {
                store.setValue(second);
            }
        }
    }

    public static void setAckInterval(long second) {
        if (second > 0) {
            AckIntervalStore store = ackIntervalStore;
            if (store.getValue() != second) {
                store.setValue(second);
            }
        }
    }

    public static long getCacheTimeout() {
        return cacheTimeoutStore.getValue();
    }

    public static long getAckInterval() {
        return ackIntervalStore.getValue();
    }

    /**
     * 消息缓存时长存储
     */
    public static class CacheTimeoutStore {
        public final SharedPreferences prefs;
        public final int defaultValue;
        public final String key = "cache_timeout";

        public CacheTimeoutStore(Context context, int defaultValue) {
            this.prefs = context.getSharedPreferences("Qos_Msg_Timeout_Store", 0);
            this.defaultValue = defaultValue;
        }

        public long getValue() {
            // The int default is widened to long, so with no stored key this returns 600 for the
            // cache store.
            return prefs.getLong(key, defaultValue);
        }

        public void setValue(long value) {
            prefs.edit().putLong(key, value).apply();
        }
    }

    /**
     * 消息确认间隔存储
     */
    public static class AckIntervalStore {
        public final SharedPreferences prefs;
        public final int defaultValue;
        public final String key = "qos_ack_interval";

        public AckIntervalStore(Context context, int defaultValue) {
            // Same file as CacheTimeoutStore, kept apart only by its key.
            this.prefs = context.getSharedPreferences("Qos_Msg_Timeout_Store", 0);
            this.defaultValue = defaultValue;
        }

        public long getValue() {
            return prefs.getLong(key, defaultValue);
        }

        public void setValue(long value) {
            prefs.edit().putLong(key, value).apply();
        }
    }
}
