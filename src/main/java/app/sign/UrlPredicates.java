/*
 * Host, path and parameter tests used by SignatureInterceptor, comparing requests with the
 * ServerConfig constants and with the device info from AtomManager. isSignedRequest decides
 * whether a request belongs to this device. The other three classify the host or route.
 */
package app.sign;

import static app.sign.ServerConfig.bypassHostPrefix;
import static app.sign.ServerConfig.bypassPathOne;
import static app.sign.ServerConfig.bypassPathTwo;
import static app.sign.ServerConfig.hostOne;
import static app.sign.ServerConfig.hostThree;
import static app.sign.ServerConfig.hostTwo;
import static app.sign.ServerConfig.idParam;
import static app.sign.ServerConfig.keyParam;
import static app.sign.ServerConfig.primaryHostMarker;
import static app.sign.ServerConfig.rawHostPrefix;
import static app.sign.ServerConfig.rawHostPrefixTwo;
import static app.sign.ServerConfig.rawPath;

import android.text.TextUtils;

import okhttp3.HttpUrl;

import app.atom.AtomManager;

/**
 * 签名拦截器配置类
 * 负责 URL 匹配和签名规则判定
 */
public class UrlPredicates {

    /**
     * 检查是否为已签名的请求
     *
     * @param url 请求 URL
     * @return 是否需要处理
     */
    public static boolean isSignedRequest(HttpUrl url) {
        // Both parameters must be present, non-empty and equal to the local values, which are read
        // from AtomManager on every call; a null local value never matches.
        String queryId = url.queryParameter(idParam);
        String queryKey = url.queryParameter(keyParam);
        final String localDeviceId = AtomManager.getInstance().getDeviceInfo().getDeviceId();
        final String localDeviceKey = AtomManager.getInstance().getDeviceInfo().getIkAppId();
        return queryId != null && !queryId.isEmpty()
                && queryId.equals(localDeviceId)
                && queryKey != null && !queryKey.isEmpty()
                && queryKey.equals(localDeviceKey);
    }

    /**
     * 检查是否为已知域名
     */
    public static boolean isKnownHost(HttpUrl url) {
        // An empty or missing host is never known.
        String domain = url.host();
        if (TextUtils.isEmpty(domain)) return false;

        // The marker may appear anywhere in the host; the three listed hosts must match exactly.
        return domain.contains(primaryHostMarker)
                || domain.equals(hostOne)
                || domain.equals(hostTwo)
                || domain.equals(hostThree);
    }

    /**
     * 检查主机前缀与路径是否匹配
     */
    public static boolean isRawRoute(HttpUrl url) {
        final String domain = url.host();
        final String encodedPath = url.encodedPath();
        // Either raw prefix is accepted, but the path must equal rawPath exactly, so a trailing
        // slash or an extra segment fails the match.
        return (!TextUtils.isEmpty(domain) && !TextUtils.isEmpty(encodedPath)) && (
                (domain.startsWith(rawHostPrefix) || domain.startsWith(rawHostPrefixTwo))
                        && !TextUtils.isEmpty(encodedPath) && encodedPath.equals(rawPath)
        );
    }

    public static boolean isBypassRoute(HttpUrl url) {
        final String domain = url.host();
        final String encodedPath = url.encodedPath();
        // Requires the bypass host prefix and an exact match with one of the two bypass paths.
        return (!TextUtils.isEmpty(domain) && !TextUtils.isEmpty(encodedPath)) && (
                (domain.startsWith(bypassHostPrefix))
                        && !TextUtils.isEmpty(encodedPath) && (encodedPath.equals(bypassPathOne) || encodedPath.equals(bypassPathTwo))
        );
    }
}
