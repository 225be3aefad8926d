/*
 * Singleton that uses the custom selector when one is set, otherwise the config-based default. It
 * turns the selector's answer for a call's request into a ProtocolDecision, or returns null when
 * routing is disabled or the protocol is unsupported.
 */
package net.landevex;

import okhttp3.Call;
import okhttp3.Request;

/**
 * Http请求的协议路由
 */
public final class ProtocolRouter {
    public static final ProtocolRouter instance = new ProtocolRouter();
    public final ProtocolSelector defaultSelector = new ConfigProtocolSelector(); // 默认的协议选择
    public ProtocolSelector selector; // 自定义选择器
    public boolean enabled = true;

    public static ProtocolRouter getInstance() {
        return instance;
    }


    public final ProtocolSelector getSelector() {
        return selector == null ? defaultSelector : selector;
    }

    public ProtocolDecision route(Call call) {
        if (!enabled) return null;

        ProtocolSelector s = getSelector();

        Request originalRequest = call.request();

        // With BaseProtocolSelector subclasses, supportsProtocol runs selectProtocol itself, so
        // the selection is computed twice per call.
        boolean useH3 = s.supportsProtocol(originalRequest);
        if (!useH3) return null; // null 等同 useH3 = false

        String protocol = s.selectProtocol(originalRequest);
        return new ProtocolDecision(useH3, protocol);
    }
}
