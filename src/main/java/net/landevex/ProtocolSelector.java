package net.landevex;

import okhttp3.Request;

/**
 * Decides per request whether an alternative network stack is used, and which one.
 */
public interface ProtocolSelector {
    /**
     * @param originalRequest 原始请求
     * @return 是否支持某网络库
     */
    boolean supportsProtocol(Request originalRequest);

    /**
     * @param originalRequest 原始请求
     * @return 返回支持的协议（h2, h3, quic等）
     */
    String selectProtocol(Request originalRequest);
}
