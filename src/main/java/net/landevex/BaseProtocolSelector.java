/*
 * Decides per OkHttp request whether to use HTTP/3. It lazily loads the time config from a stored
 * JSON value. It returns "h3" when the config enables h3 and either the subclass's key for the URL
 * is in the configured key list, or the request host is in the host list. Every other case returns
 * null, which keeps the default network stack. Subclasses supply the URL-key lookup and the
 * stored-value read.
 */
package net.landevex;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;

import okhttp3.Request;

import app.timeconfig.TimeConfigManager;

import config.TimeConfig;

import app.util2.AppContextHolder;

/**
 * 协议选择器基础类
 */
public abstract class BaseProtocolSelector implements ProtocolSelector {
    @Override
    public String selectProtocol(Request originalRequest) {
        // Runs on every request but returns at once once the manager is initialized.
        refreshConfig();

        TimeConfig config = TimeConfigManager.getInstance().getConfig();
        if (config == null) return null; // 没有配置，就是走默认的网络库

        TimeConfig.ServiceAccessStrategy ss = config.service_access_strategy;
        if (ss == null || ss.info == null || ss.info.h3 == null || !ss.info.h3.enable) {
            return null;
        }

        // The key list is checked first. For example, a URL whose key is absent or empty falls
        // through to its host, such as a.example, checked against the host list.
        String key = getUrlKey(originalRequest.url().toString());
        if (!TextUtils.isEmpty(key) && containsValue(key, ss.info.h3.keys)) {
            // 使用 QUIC
            return "h3";
        }

        // fallback: 使用请求 host 查找
        String inputHost = originalRequest.url().host();
        return containsValue(inputHost, ss.info.h3.hosts) ? "h3" : null;
    }

    /**
     * Matches by exact, case-sensitive equals. Empty input or a null list gives false, and null
     * list entries never match.
     */
    public final boolean containsValue(String inputUrl, List<String> urls) {
        if (TextUtils.isEmpty(inputUrl)) return false;

        if (urls == null) return false;
        for (String temp : urls) {
            if (inputUrl.equals(temp)) return true;
        }
        return false;
    }

    public final void refreshConfig() {
        // If the context or the stored JSON is missing, the manager stays uninitialized, so the
        // next request tries again.
        if (TimeConfigManager.getInstance().isInitialized()) return;

        Context c = AppContextHolder.getContext();
        if (c == null) return;

        // read time config
        String json = getStoredValue("CONNECT_CONFIG_REFRESH");
        if (TextUtils.isEmpty(json)) return;

        TimeConfigManager.getInstance().init(c, json);
    }

    @Override
    public boolean supportsProtocol(Request originalRequest) {
        // selectProtocol here yields only "h3" or null, so this is true exactly when h3 was
        // chosen.
        String protocol = selectProtocol(originalRequest);
        return !TextUtils.isEmpty(protocol);
    }

    public abstract String getUrlKey(String url);
    public abstract String getStoredValue(String tag);
}
