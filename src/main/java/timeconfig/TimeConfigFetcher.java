/*
 * Fetches a TimeConfig by HTTP GET and, while enabled, fetches it again on a timer posted to a
 * shared handler thread. refresh reschedules itself after each result, success or failure, at an
 * interval the server can set. fetch sits in front of every request and answers from the cached
 * config when the last request began under five seconds ago, when the app is in the background, or
 * when a request is already in flight. Each result reaches both the per-call callback and the one
 * set through setCallback.
 */
package timeconfig;

import android.os.Handler;

import app.atom.AtomManager;
import net.melsatia.ResponseCallback;
import app.lifecycle.AppForegroundTracker;
import app.log2.IKLog;
import config.TimeConfig;
import okhttp3.Headers;
import app.model.RequestConfig;
import tech.fenmeria.network.IKNetworkManager;
import thread.pool.ExecutorRegistry;
import app.util5.UrlBuilder;

public class TimeConfigFetcher {
    public final String url;
    public final Handler handler;
    public TimeConfig cachedResponse;
    public FetchCallback callback;
    /**
     * Set when a request starts and cleared in both completion paths. While it is set, fetch
     * answers from the cache or fails with -9001.
     */
    public volatile boolean requesting = false;
    /**
     * Milliseconds; zero or a negative value selects the two-minute default in
     * resolveRefreshInterval.
     */
    public long refreshTimeout = -1;

    // 控制请求频次
    public long lastRequestTime = 0;
    public boolean enabled = false;

    public TimeConfigFetcher(String url) {
        this.url = url;

        this.handler = new Handler(ExecutorRegistry.HANDLER_THREAD.get().getLooper());
    }

    public void refresh() {
        // Every pending post is cleared first, so repeated refresh calls leave a single scheduled
        // chain.
        handler.removeCallbacksAndMessages(null);
        synchronized (this) {
            if (!enabled) {
                // While disabled, no request is made, but the check is posted again after each
                // interval.
                handler.postDelayed(this::refresh, resolveRefreshInterval());
                return;
            }
        }
        fetch(new FetchCallback() {
            @Override
            public void onSuccess(TimeConfig result) {
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(this::retryAfterSuccess, resolveRefreshInterval());
            }

            @Override
            public void onFailure(int errCode, String errMsg, Throwable e) {
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(this::retryAfterFailure, resolveRefreshInterval());
            }

            private void retryAfterFailure() {
                refresh();
            }

            private void retryAfterSuccess() {
                refresh();
            }
        });
    }

    public void requestConfig(FetchCallback callback) {
        RequestConfig requestConfig = new RequestConfig();
        // Device info is appended to the configured url as query parameters.
        requestConfig.reqUrl = UrlBuilder.addQueryParams(url, AtomManager.getInstance().getDeviceInfo().toMap());
        requestConfig.reqType = IKNetworkManager.REQ_TYPE.GET;

        IKNetworkManager.getInstance().getParsed(requestConfig, new ResponseCallback<TimeConfig>() {
            @Override
            public void onFailure(int code, String msg, Throwable e) {
                IKLog.debug("AHTimeConfigFetcher", String.format("TimeConfig更新失败, code = %s, msg = %s, e = %s", code, msg, e));

                callback.onFailure(code, msg, e);

                CallbackDispatcher.notifyFailure(TimeConfigFetcher.this.callback, code, msg, e);
            }

            @Override
            public void onSuccess(String responseString, Headers headers, TimeConfig responseObj) {
                cachedResponse = responseObj;

                int timeout = responseObj.httpdns_refresh_timeout;
                // The server value is in seconds and applies only when it is positive and dm_error
                // is 0; for example, 30 becomes 30000 ms.
                if (timeout > 0 && responseObj.dm_error == 0) {
                    setRefreshTimeout(timeout * 1000L);
                }
                // The cache and interval are updated before either callback runs, and the per-call
                // callback runs before the shared one.
                callback.onSuccess(responseObj);

                CallbackDispatcher.notifySuccess(TimeConfigFetcher.this.callback, responseObj);
            }
        });
    }

    public void fetch(FetchCallback callback) {
        long currentTime = System.currentTimeMillis();
        TimeConfig response = cachedResponse;
        // For example, with lastRequestTime 10000 and now 13000, 3000 is under 5000, so a cached
        // config is returned with no request. With no cache, the request goes ahead.
        if (currentTime - lastRequestTime < 5 * 1000L && response != null) {
            callback.onSuccess(response);
            return;
        }
        // In the background no request is sent; the cache is returned, or -9001 when empty.
        if (!AppForegroundTracker.getInstance().isForeground()) {
            if (response != null) {
                callback.onSuccess(response);
            } else {
                callback.onFailure(-9001, "background request is limited, so cancel this request", null);
            }
            return;
        }
        if (this.requesting) {
            if (response != null) {
                callback.onSuccess(response);
            } else {
                callback.onFailure(-9001, "other request calling, so cancel this request", null);
            }
            return;
        }
        // 避免并发请求
        this.requesting = true;
        // The time is stamped when the request starts, so the five-second window counts from the
        // start of the last request, not its end.
        lastRequestTime = currentTime;
        requestConfig(new FetchCallback() {
            @Override
            public void onSuccess(TimeConfig result) {
                requesting = false;
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(int errCode, String errMsg, Throwable e) {
                requesting = false;
                callback.onFailure(errCode, errMsg, e);
            }
        });
    }

    public synchronized void enable() {
        // refresh runs on the caller's thread while this lock is held, so the first fetch starts
        // at once rather than after one interval.
        enabled = true;
        refresh();
    }

    public synchronized void disable() {
        enabled = false;
        handler.removeCallbacksAndMessages(null);
    }

    public final long resolveRefreshInterval() {
        long timeout = refreshTimeout;
        if (timeout <= 0) {
            // The default is 120000 ms, which is two minutes.
            timeout = 2 * 60 * 1000L;
        }
        return timeout;
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }

    public void setCallback(FetchCallback callback) {
        this.callback = callback;
    }
    public void setRefreshTimeout(long refreshTimeout) {
        this.refreshTimeout = refreshTimeout;
    }
}
