/*
 * Process-wide singleton. Once init receives a baseUrl that normalizes to a non-empty value, it
 * creates a holder for the latest TimeConfig and a network fetcher, then turns on auto-refresh.
 * Fetch results update the holder and are forwarded to every registered ResultCallback. A failure
 * while the holder is still empty triggers an immediate refresh, drawn from a budget of 30
 * retries; a success with dm_error 0 zeroes that budget. setRefreshEnabled collects an on/off vote
 * per identity, and auto-refresh runs while any identity is enabled.
 */
package app.timeconfig;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

import app.log2.IKLog;
import tech.fenmeria.timeconfig.core.update.NetworkUpdateScheduler;
import timeconfig.FetchCallback;
import timeconfig.ResultCallback;
import timeconfig.TimeConfigFetcher;
import config.TimeConfig;
import timeconfigstore.TimeConfigHolder;
import timeconfigutil.UrlUtils;

/**
 * 时间配置管理: 初始化配置拉取, 失败时快速重试, 并通知监听者
 */
public class TimeConfigManager {
  public static TimeConfigManager getInstance() {
    return INSTANCE;
  }

  public static final TimeConfigManager INSTANCE=new TimeConfigManager();

  /**
   * app的请求地址
   */
  public String baseUrl;
  /**
   * 负责获取config
   */
  public TimeConfigFetcher updater;
  /**
   * 保存最新获取的config
   */
  public TimeConfigHolder config;
  /**
   * 新数据监听者队列
   */
  public final CopyOnWriteArraySet<ResultCallback> listeners = new CopyOnWriteArraySet<>();

  /**
   * 快速重试次数
   */
  public final AtomicInteger retryCount = new AtomicInteger(30);

  public TimeConfig getConfig() {
    if (config == null) {
      return null;
    }
    return config.get();
  }

  /**
   * This is true only after init stored baseUrl, and init stores it only after the URL passes
   * normalization.
   */
  public synchronized boolean isInitialized() {
    return !TextUtils.isEmpty(baseUrl);
  }


  /**
   * 初始化
   *
   * @param context 应该是一个ApplicationContext
   * @param baseUrl 配置终端的baseUrl
   */
  public synchronized void init(Context context, String baseUrl) {
    // A second init is ignored even with a different baseUrl, because nothing in this class resets
    // the field.
    if (!TextUtils.isEmpty(this.baseUrl)){
      return;//已经初始化
    }
    // Validation uses the normalized URL, but the raw baseUrl is what gets stored and handed to
    // the fetcher.
    if (TextUtils.isEmpty(UrlUtils.normalize(baseUrl))) {
      IKLog.debug("AHTimeConfigManager", "初始化失败, 请设置正确的baseUrl !!");
      return;
    }
    this.baseUrl=baseUrl;
    this.config = new TimeConfigHolder();
    this.updater = new NetworkUpdateScheduler(context, baseUrl);
    this.updater.setCallback(new FetchCallback() {
      @Override
      public void onSuccess(TimeConfig config) {
        // dm_error 0 ends fast retrying by zeroing the budget. A config with any other dm_error is
        // still stored and reported to listeners as a success.
        if (config.dm_error == 0) {
          retryCount.set(0); //全部重置成0
        }
        if (TimeConfigManager.this.config != null) TimeConfigManager.this.config.set(config);
        notifySuccess(config);
      }

      @Override
      public void onFailure(int code, String message, Throwable throwable) {
        // Code -9001 returns before both the retry and notifyError, so listeners never hear of
        // these failures.
        if (code == -9001) {
          return;
        }
        //config没有数据获取为空时，才重试
        if (TimeConfigManager.this.config != null
            && TimeConfigManager.this.config.get() == null) {
          TimeConfigFetcher updater = TimeConfigManager.this.updater;
          if (updater != null && updater.isEnabled()) {
            // getAndDecrement returns the old value. Starting from 30, retries fire for the values
            // 30 down to 1, thirty in all, and the log shows the already-decremented count, for
            // example 29 on the first retry. After that the counter keeps going negative without
            // retrying.
            int leftTimes = retryCount.getAndDecrement(); //获取当前值,然后减1
            if (leftTimes > 0) {//retryCount会递减到负值
              IKLog.debug(
                  "AHTimeConfigManager",
                  "立即重试, 快速重试剩余次数 = " + retryCount.get());
              updater.refresh();
            }
          }
        }
        notifyError(code, message, throwable);
      }
    });
    startAutoRefresh();
  }

  public final void notifyError(int code, String message, Throwable throwable) {
    for (ResultCallback l : listeners) {
      if (null != l) {
        l.onFailure(code, message, throwable);
      }
    }
  }
  public final void notifySuccess(TimeConfig config) {
    for (ResultCallback l : listeners) {
      if (null != l) {
        l.onSuccess(config);
      }
    }

  }

  public void addListener(ResultCallback listener) {
    listeners.add(listener);
  }

  public void removeListener(ResultCallback listener) {
    listeners.remove(listener);
  }

  public void requestUpdate(FetchCallback callback) {
    if (updater != null) {
      updater.requestConfig(callback);
    }
  }

  /**
   * Maps each identity to its latest vote. The map is guarded by its own monitor, not by the
   * instance lock used by init.
   */
  public final Map<String, Boolean> refreshEnabled = new HashMap<>();

  public void setRefreshEnabled(String identity, boolean enable) {
    //同步修改和读取
    Map<String, Boolean> copied;
    synchronized (refreshEnabled) {
      Boolean prev = refreshEnabled.get(identity);
      // A repeated vote returns early, leaving the fetcher untouched.
      if (prev != null && prev == enable) {
        return;
      }
      IKLog.debug(
          "AHTimeConfigManager",
          String.format("setRefreshEnable: identity=%s, enable=%s", identity, enable));
      refreshEnabled.put(identity, enable);
      // The snapshot is taken inside the lock, and start or stop then runs outside it. Example:
      // with A=true and B=false, refresh stays on; setting A to false leaves no TRUE, so refresh
      // stops.
      copied = new HashMap<>(refreshEnabled);
    }

    if (copied.containsValue(Boolean.TRUE)) {
      startAutoRefresh();
    } else {
      stopAutoRefresh();
    }
  }

  public final void startAutoRefresh() {
    // Before init creates the updater, both start and stop do nothing.
    if (updater != null) {
      updater.enable();
      IKLog.debug("AHTimeConfigManager", "startAutoRefresh");
    }
  }

  public final void stopAutoRefresh() {
    if (updater != null) {
      updater.disable();
      IKLog.debug("AHTimeConfigManager", "stopAutoRefresh");
    }
  }
}
