/*
 * Bundles the settings and helpers one probe run reads: remote and raw configuration, an
 * encryptor, a logger, timeout and retry limits, a sequence value and the scheduler to run on.
 * Fields are public and set by callers; the getters for raw info and the encryptor check that the
 * value was set first, and getScheduler prefers an injected timer over the context's own executor.
 */
package app.probe;

import app.function.ValueSupplier;

import app.protocol.ChannelCodes;

import app.util.CoreUtils;
import app.logger.Logger2;

import app.crypto2.Encryptor;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONObject;

import tech.fenmeria.tcpping.conn.codec.uint.UInt16;

import unsigned.UInt32;

/**
 * 探测上下文数据
 *
  */
public class RadarContext {
    /**
     * 远端读取的配置
     */
    public UInt32 remoteConfig;
    /**
     * 原生的配置
     */
    public ValueSupplier<JSONObject> rawInfo;
    public String appKey;
    /**
     * 日志对象
     */
    public Logger2 probeHelper;
    /**
     * 连接超时时间
     */
    public int connectTimeout = 10 * 1000;
    /**
     * 读超时时间
     */
    public int readTimeout = 10 * 1000;
    /**
     * 写超时时间
     */
    public int writeTimeout = 10 * 1000;
    /**
     * 最大尝试次数
     */
    public int maxRetry = 10;
    /**
     * 重试次数
     */
    public int retryTimes;

    /**
     * 序列号
     */
    public UInt16 sequence = ChannelCodes.typeThree;

    /**
     * 外部指定的调度器，为空时使用默认调度器
     */
    public ScheduledExecutorService timer;

    /**
     * This executor is created for every context and is still built when timer is set;
     * TcpPingConnection.close shuts it down.
     */
    public final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    /**
     * rsa 对象
     */
    public Encryptor rsaManager;

    public JSONObject getRawInfo() {
        // Raw info is required, so a missing supplier is checked with CoreUtils.checkState before
        // anything is read from it.
        CoreUtils.checkState(rawInfo != null, "没有配置原子信息");
        // The supplier is asked again on each call; no value is kept in this class.
        return rawInfo.get();
    }

    public Encryptor getRsaManager() {
        // The encryptor gets the same CoreUtils.checkState guard as raw info before it is handed
        // out.
        CoreUtils.checkState(rsaManager != null, "rsaManager == null");
        return rsaManager;
    }

    public ScheduledExecutorService getScheduler() {
        // An injected timer wins; the context's own scheduler is used only when timer is null.
        return timer == null ? scheduler : timer;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getMaxRetry() {
        return maxRetry;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public int getWriteTimeout() {
        return writeTimeout;
    }
}
