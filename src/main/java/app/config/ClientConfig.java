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
     * Created for every instance, even when timerExecutor is set, because getExecutor falls back
     * to it.
     */
    public final ScheduledExecutorService defaultExecutor = Executors.newSingleThreadScheduledExecutor();

    /**
     * 如果传null则使用defaultExecutor作为定时器线程
     */
    public ScheduledExecutorService timerExecutor;
    
    public Encryptor rsaManager;

    public ValueSupplier<JSONObject> configFuture;

    public long heartbeatIntervalMs = 20000;

    public long retryIntervalMs = 10000;

    public boolean enabled = false;

    public int maxRetryCount = 10;

    public int connectTimeoutMs = 5000;

    public int socketTimeoutMs = 5000;

    public int pingTimeoutMs = 5000;

    public int requestTimeoutMs = 5000;

    /**
     * 600 seconds is 10 minutes.
     */
    public long maxMessageAgeSec = 600;

    public long pollIntervalMs = 5;

    public int batchSize = 200;

    /**
     * These lists stay null until assigned, and their getters return null rather than an empty
     * list.
     */
    public List<ConnStateListener> pushChannels = null;
    public List<EventSubscriber> messageFilters = null;
    public List<ConnectEventListener> eventListeners = null;

    public volatile UInt32 channel;

    public ConnFactory pushHandler;

    public Logger encryptor;
    
    
    public JSONObject getConfigJson() {
        // Fails when configFuture was never set. Each call invokes configFuture.get() again.
        CoreUtils.checkState(this.configFuture != null, "没有配置原子信息");
        return this.configFuture.get();
    }


    public Encryptor getRsaManager() {
        CoreUtils.checkState(rsaManager != null, "rsaManager == null");
        return rsaManager;
    }
    
    
    public ScheduledExecutorService getExecutor() {
        // timerExecutor is read once, so the null check and the returned value see the same
        // reference.
        ScheduledExecutorService executor = timerExecutor;
        return executor == null ? defaultExecutor : executor;
    }


    public List<ConnectEventListener> getEventListeners() {
        return eventListeners;
    }


    public ConnFactory getPushHandler() {
        return pushHandler;
    }


    public List<EventSubscriber> getMessageFilters() {
        return messageFilters;
    }


    public List<ConnStateListener> getPushChannels() {
        return pushChannels;
    }


    public int getSocketTimeout() {
        return socketTimeoutMs;
    }


    public Logger getEncryptor() {
        return encryptor;
    }


    public int getPingTimeout() {
        return pingTimeoutMs;
    }


    public int getRequestTimeout() {
        return requestTimeoutMs;
    }
}
