/*
 * Holds the settings a connection client reads: timer executors, the encryptor, a supplier of JSON
 * parameters, intervals, timeouts, listener lists, the current session, a connection factory and a
 * logger. Fields are public and mutable and are set directly. The getters only return them, except
 * for three: getConfigJson and getRsaManager fail when their source is unset, and getExecutor
 * falls back to the default scheduler.
 */
package app.config;

import app.conn.ConnFactory;

import app.crypto2.Encryptor;

import app.function.ValueSupplier;

import app.net.event.ConnectEventListener;

import app.event.EventSubscriber;

import app.connstate.ConnStateListener;

import app.util.CoreUtils;

import app.util.Logger;

import unsigned.UInt32;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONObject;

public class ClientConfig {

    /**
     * Created with the object, so every ClientConfig starts its own single-thread scheduler even
     * when timerExecutor is later set.
     */
    public final ScheduledExecutorService defaultExecutor = Executors.newSingleThreadScheduledExecutor();

    /**
     * 如果传null则使用defaultExecutor作为定时器线程
     */
    public ScheduledExecutorService timerExecutor;
    
    public Encryptor encryptor;

    public ValueSupplier<JSONObject> paramsSupplier;

    /**
     * Interval fields ending in Ms are milliseconds: 20000 is 20 seconds between heartbeats and
     * 10000 is 10 seconds between retries.
     */
    public long heartbeatIntervalMs = 20000;

    /**
     * Seconds between heartbeats.
     */
    public long heartbeatInterval;

    public long retryIntervalMs = 10000;

    public boolean autoConnect = false;

    public int retryCount = 10;

    public int connectTimeoutMs = 5000;

    /**
     * These three have no initializer, so they stay 0 until assigned.
     */
    public int handshakeTimeoutMs;

    public int loginTimeoutMs;

    public int subscribeTimeoutMs;

    public int socketTimeoutMs = 5000;

    public int pingTimeoutMs = 5000;

    public int requestTimeoutMs = 5000;

    /**
     * Seconds a sent message id is kept for de-duplication; 600 seconds is 10 minutes.
     */
    public long cacheTimeout = 600;

    /**
     * Seconds between QoS ack flushes.
     */
    public long ackInterval = 5;

    public int batchSize = 200;

    /**
     * All three lists start null and their getters return them unchanged, so readers must allow
     * for null.
     */
    public List<ConnStateListener> stateListeners = null;
    public List<EventSubscriber> eventSubscribers = null;
    public List<ConnectEventListener> connectListeners = null;

    /**
     * Volatile so a session written on one thread is seen by readers on other threads without a
     * lock.
     */
    public volatile UInt32 session;

    public ConnFactory connFactory;

    public Logger logger;
    
    
    public JSONObject getConfigJson() {
        // Fails when paramsSupplier was never set. Each call invokes paramsSupplier.get() again.
        CoreUtils.checkState(this.paramsSupplier != null, "没有配置原子信息");
        return this.paramsSupplier.get();
    }


    /**
     * Returns the encryptor, failing with a state error instead of returning null.
     */
    public Encryptor getRsaManager() {
        CoreUtils.checkState(encryptor != null, "encryptor == null");
        return encryptor;
    }
    
    
    public ScheduledExecutorService getExecutor() {
        ScheduledExecutorService executor = timerExecutor;
        return executor == null ? defaultExecutor : executor;
    }


    public List<ConnectEventListener> getConnectListeners() {
        return connectListeners;
    }


    public ConnFactory getConnFactory() {
        return connFactory;
    }


    public List<EventSubscriber> getEventSubscribers() {
        return eventSubscribers;
    }


    public List<ConnStateListener> getStateListeners() {
        return stateListeners;
    }


    public int getSocketTimeout() {
        return socketTimeoutMs;
    }


    public Logger getLogger() {
        return logger;
    }


    public int getPingTimeout() {
        return pingTimeoutMs;
    }


    public int getRequestTimeout() {
        return requestTimeoutMs;
    }
}
