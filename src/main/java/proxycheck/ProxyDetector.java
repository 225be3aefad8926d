/*
 * Reports which JVM-wide proxies are configured by reading the standard ftp, http, https and SOCKS
 * host and port system properties. Each protocol check delegates to hasProxyProperty, and
 * getProxyTypes collects the positive results, in a fixed order, into one semicolon-joined string.
 */
package proxycheck;

import android.text.TextUtils;

import java.util.LinkedList;

/**
 * 代理监测器
 *
 */
@SuppressWarnings("WeakerAccess")
public class ProxyDetector {

    public static String getProxyTypes() {

        LinkedList<String> types = new LinkedList<>();

        boolean ftp = hasFtpProxy();
        if(ftp)
            types.add("ftp");

        boolean http = hasHttpProxy();
        if(http)
            types.add("http");

        boolean https = hasHttpsProxy();
        if(https)
            types.add("https");

        boolean socket = hasSocksProxy();
        if(socket)
            types.add("socket");

        if(types.isEmpty())
            return "";

        // With http and https set, for example, this yields "http;https"; the SOCKS entry is
        // labelled "socket".
        return TextUtils.join(";", types);
    }

    /**
     * 函数功能 : 是否属性key/value属性.
     *
     * @param ipKey   key
     * @param portKey value
     * @return true 表示有值 false 没有值
     */
    public static boolean hasProxyProperty(String ipKey, String portKey) {
        // Blank keys throw here, outside the try, so they reach the caller, unlike lookup or parse
        // errors.
        if (TextUtils.isEmpty(ipKey) || TextUtils.isEmpty(portKey)) {
            throw new IllegalArgumentException("参数不允许出现空值");
        }
        boolean result = false;
        try {
            String host = System.getProperty(ipKey);
            String strPort = System.getProperty(portKey);

            // A missing port becomes -1, the same as an explicit -1, so a host without a port
            // counts as no proxy.
            if (strPort == null) {
                strPort = "-1";
            }
            // A non-numeric port such as "abc" throws here and is swallowed below, which leaves
            // the result false.
            int port = Integer.parseInt(strPort);

            if (!TextUtils.isEmpty(host) && port != -1) {
                result = true;
            }
        } catch (Exception e) {
        }
        return result;
    }

    public static boolean hasFtpProxy() {
        return hasProxyProperty("ftp.proxyHost", "ftp.proxyPort");
    }

    public static boolean hasHttpProxy() {
        return hasProxyProperty("http.proxyHost", "http.proxyPort");
    }

    public static boolean hasHttpsProxy() {
        return hasProxyProperty("https.proxyHost", "https.proxyPort");
    }

    @SuppressWarnings("unused")
    public static boolean hasSocksProxy() {
        return hasProxyProperty("socksProxyHost", "socksProxyPort");
    }
}
