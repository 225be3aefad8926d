/*
 * OkHttp Dns implementation that answers from HttpDnsManager's probed IPs when both HTTP DNS flags
 * are on, and otherwise delegates to the system resolver. Cached IPv4 and IPv6 records are ordered
 * by IpSelector. If neither exists, the system DNS results are copied and, when ipv6First is set,
 * sorted with IPv6 addresses first.
 */
package app.httpdns;

import android.text.TextUtils;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import app.log2.IKLog;

import okhttp3.Dns;

public class HttpDnsResolver implements Dns {
    // ipv6First 默认开启
    public static boolean ipv6First = true;

    /**
     * IPv6优先策略
     *
     * @param address  第一个地址
     * @param address2 第二个地址
     * @return 0表示相等，-1表示优先在前，1表示优先在后
     */
    public static int compareIpv6First(InetAddress address, InetAddress address2) {
        // Boolean.compare(second, first) puts IPv6 before IPv4: first IPv6 and second IPv4 gives
        // compare(false, true) = -1; Collections.sort is stable, so order within each family is
        // kept.
        boolean isIpv6 = address instanceof Inet6Address;
        boolean isIpv6Second = address2 instanceof Inet6Address;
        return Boolean.compare(isIpv6Second, isIpv6);
    }

    /**
     * 设置是否IPv6优先
     *
     * @param ipv6First 是否IPv6优先
     */
    public static void setIpv6First(boolean ipv6First) {
        // Logs only when the value actually changes.
        if (HttpDnsResolver.ipv6First != ipv6First) {
            HttpDnsResolver.ipv6First = ipv6First;
            IKLog.debug("AppDns", "setIpv6First = " + ipv6First);
        }
    }

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        // 0. 参数
        if (TextUtils.isEmpty(hostname)) {
            // An empty or null hostname goes straight to the system resolver, whose result or
            // exception is returned unchanged.
            return Dns.SYSTEM.lookup(hostname);
        }

        // 1. 获取httpdns相关config
        HttpDnsController config = HttpDnsController.getInstance();
        HttpDnsManager manager = HttpDnsManager.getInstance();

        // 2. httpdns_switch关闭则走系统DNS解析
        if (!config.isHttpDnsSwitch() || !config.isEnabled()) {
            // If either the remote switch or the local enabled flag is off, every lookup goes to
            // system DNS.
            return Dns.SYSTEM.lookup(hostname);
        }

        // 3. 强制走httpdns逻辑

        // 3.1 获取优选IP
        Map<String, IpRecord> ipv4Cache = manager.getIpv4Cache();
        Map<String, IpRecord> ipv6Cache = manager.getIpv6Cache();
        // Yields at most one cached IP per family; a cached IP that fails to parse is logged and
        // left out.
        List<InetAddress> inetAddresses = IpSelector.selectIps(
                ipv4Cache.get(hostname),
                ipv6Cache.get(hostname),
                ipv6First);

        // 3.2 优选IP结果不为空
        if (!inetAddresses.isEmpty()) {
            IKLog.verbose("AppDns", hostname + " --> Dns解析结果: " + inetAddresses);
            return inetAddresses;
        }

        // 3.3 系统DNS解析
        List<InetAddress> addresses = Dns.SYSTEM.lookup(hostname);
        // 3.3.1 DNS解析结果非空
        if (addresses != null && !addresses.isEmpty()) {
            // The system result is copied into a new ArrayList so it can be sorted.
            inetAddresses = new ArrayList<>(addresses);
        } else {
            // 3.3.2 没有优先IP和系统DNS的IP
            inetAddresses = new ArrayList<>();
        }

        if (ipv6First && !inetAddresses.isEmpty()) {
            // 3.3.4 IPv6优先
            Collections.sort(inetAddresses, HttpDnsResolver::compareIpv6First);
        }

        if (!inetAddresses.isEmpty()) {
            IKLog.verbose("AppDns", hostname + " --> Dns解析结果: " + inetAddresses);
        } else {
            // Reached only when system DNS returned null or an empty list; an UnknownHostException
            // from it propagates instead of reaching here.
            IKLog.error("AppDns", String.format("Can't found any ip of host[%s] from system dns!!",
                    hostname));
        }

        return inetAddresses;
    }
}
