/*
 * Keeps one preferred IP per hostname for each address family and fills these tables by pinging
 * the configured candidates. applyConfig takes the buffer from the config and starts a background
 * thread. For each valid host that thread pings every IPv4 and then every IPv6 candidate and
 * stores the fastest reply under 300 ms, unless the cached IP still answers within buffer
 * milliseconds of it. HttpDnsResolver reads the tables, and DnsStrategy listeners query and remove
 * entries after connection failures; both maps are ConcurrentHashMaps.
 */
package app.httpdns;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.log2.IKLog;

public class HttpDnsManager {

    /**
     * Allowed margin in milliseconds: a cached IP is replaced only when its ping exceeds the new
     * best by more than this; only a positive config value overrides it.
     */
    public volatile int buffer = 2;

    // IPv4 ip缓存表
    public final Map<String, IpRecord> ipv4Cache = new ConcurrentHashMap<>();
    // IPv6 ip缓存表
    public final Map<String, IpRecord> ipv6Cache = new ConcurrentHashMap<>();

    // Ping监听器
    public PingListener pingListener;

    /**
     * 判断提供的ip是否已经缓存了
     *
     * @param hostname 域名
     * @param ip       ip
     * @return true表示已经缓存了，false表示未缓存
     */
    public boolean hasCachedIp(String hostname, String ip) {
        // 判断入参
        if (TextUtils.isEmpty(hostname) || TextUtils.isEmpty(ip)) {
            return false;
        }

        // 判断IPv4是否已经缓存
        IpRecord record = getIpv4Cache().get(hostname);
        // A match in either table counts, by exact string equality with the IP text as cached.
        if (record != null && ip.equals(record.ip)) {
            return true;
        }

        // 判断IPv6是否已经缓存
        record = getIpv6Cache().get(hostname);
        return record != null && ip.equals(record.ip);
    }

    public void removeCachedIp(String hostname, String ip) {
        // 判断入参
        if (TextUtils.isEmpty(hostname) || TextUtils.isEmpty(ip)) {
            return;
        }

        // 移除IPv4缓存
        IpRecord record = getIpv4Cache().get(hostname);
        // Each table is cleared only if its entry still holds this IP, so a record already
        // replaced by a newer probe survives.
        if (record != null && ip.equals(record.ip)) {
            getIpv4Cache().remove(hostname);
        }

        // 移除IPv6缓存
        record = getIpv6Cache().get(hostname);
        if (record != null && ip.equals(record.ip)) {
            getIpv6Cache().remove(hostname);
        }
    }

    /**
     * 配置ip缓存策略
     *
     * @param config 远端配置信息
     */
    public void applyConfig(HttpDnsConfig config) {
        // 不接受错误入参
        if (config.httpdns_hostnames == null || config.httpdns_hostnames.size() <= 0) {
            // An empty or missing host list leaves both buffer and caches untouched.
            return;
        }

        // Buffer changes on the caller's thread before probing starts; each applyConfig call then
        // starts its own thread, because every ping blocks on an external process.
        if (config.httpdns_buffer > 0) {
            this.buffer = config.httpdns_buffer;
        }

        // 域名需要测速的ip添加到缓存表
        new Thread(() -> {
            // Ping所有IP，并缓存
            optimizeHosts(config.httpdns_hostnames);
        }).start();
    }

    /**
     * 优化配置列表
     *
     * @param hosts 配置列表
     */
    public final void optimizeHosts(ArrayList<HostConfig> hosts) {
        if (hosts == null) {
            return;
        }
        // Hosts are probed one after another on the background thread; onComplete fires once after
        // the last host, on that same thread.
        for (HostConfig host : hosts) {
            if (!isValidHost(host)) {
                continue;
            }
            // 1. 把当前域名的IPv4加入IPv4缓存表
            cacheIpv4(host);
            // 2. 把当前域名的IPv6加入IPv6缓存表
            cacheIpv6(host);
        }
        if (pingListener != null) {
            pingListener.onComplete();
        }
    }

    /**
     * IP缓存策略校验
     *
     * @param host 域名配置
     * @return true有效 / false无效
     */
    public final boolean isValidHost(HostConfig host) {
        // A host needs a hostname and at least one IPv4 entry; a host with only IPv6 addresses is
        // skipped, so its IPv6 list is never probed.
        boolean hasIp = host != null && host.ip != null && host.ip.size() > 0;

        return !(host == null || TextUtils.isEmpty(host.hostname) || !hasIp);
    }

    /**
     * 缓存IPv4
     *
     * @param host 域名配置
     */
    public final void cacheIpv4(HostConfig host) {
        if (host.ip == null || host.ip.isEmpty()) {
            return;
        }
        // 优化IPv4,并缓存
        optimizeIps(host.hostname, host.ip, ipv4Cache);
    }

    /**
     * 缓存IPv6
     *
     * @param host 域名配置
     */
    public final void cacheIpv6(HostConfig host) {
        if (host.ipv6 == null || host.ipv6.isEmpty()) {
            return;
        }
        // 优化IPv6,并缓存
        optimizeIps(host.hostname, host.ipv6, ipv6Cache);
    }

    /**
     * IP优化策略
     *
     * @param hostname 域名
     * @param ips      ip列表
     * @param ipCache  IP缓存
     */
    public final void optimizeIps(String hostname, List<String> ips, Map<String, IpRecord> ipCache) {
        // lastIp is the IP currently cached for this host; lastIp2Rtt stays -1 unless that IP
        // appears in the list and is pinged again.
        String lastIp = null;
        int lastIp2Rtt = -1;
        String optimizeIp = null;
        int min2Rtt = Integer.MAX_VALUE;
        IpRecord ipRecord = ipCache.get(hostname);
        if (ipRecord != null) {
            lastIp = ipRecord.ip;
        }
        for (int i = 0, size = ips.size(); i < size; i++) {
            String ip = ips.get(i);
            if (TextUtils.isEmpty(ip)) {
                continue;
            }
            int rtt = PingUtil.ping(ip);
            if (pingListener != null) {
                pingListener.onPing(hostname, ip, rtt);
            }
            IKLog.info("Dns", String.format(Locale.US,
                    "ping host=%s, ip=%s, rtt=%s", hostname, ip, String.valueOf(rtt)));
            // Only replies strictly between 0 and 300 ms compete; on equal times the earlier IP in
            // the list wins, since the comparison is strict.
            if (rtt > 0 && rtt < 300) {
                if (rtt < min2Rtt) {
                    min2Rtt = rtt;
                    optimizeIp = ip;
                }
            }
            // If the cached IP gets no reply this run, its entry is removed at once, provided it
            // still holds that IP; a qualifying IP found by this run is stored below in its place.
            if (TextUtils.equals(ip, lastIp)) {
                lastIp2Rtt = rtt;
                if (lastIp2Rtt == -1) {
                    IpRecord existIpRecord = ipCache.get(hostname);
                    if (existIpRecord != null && existIpRecord.ip.equals(lastIp)) {
                        ipCache.remove(hostname);
                        IKLog.debug("Dns", String.format(Locale.US,
                                "remove unusable ip=%s from host=%s", lastIp, hostname));
                    }
                }
            }
        }

        // Without any qualifying reply the table keeps whatever state the removal above left.
        if (TextUtils.isEmpty(optimizeIp)) {
            return;
        }

        // Example with buffer 2: the cached IP pings 50 ms and the best is 47 ms, 50 - 47 = 3 > 2,
        // so the best replaces it; at 49 ms the difference is 2 and the cached record stays. A
        // cached IP that was absent from the list or failed leaves lastIp2Rtt at -1, so the best
        // is stored.
        if (lastIp2Rtt == -1 || lastIp2Rtt - min2Rtt > buffer) {
            ipCache.put(hostname, new IpRecord(optimizeIp, min2Rtt));
            IKLog.debug("Dns", String.format(Locale.US,
                    "host=%s, lastIp2Rtt=%s, optimizeIp=%s",
                    hostname, String.valueOf(lastIp2Rtt), optimizeIp));
        }
    }

    public static final HttpDnsManager instance = new HttpDnsManager();

    public static HttpDnsManager getInstance() {
        return instance;
    }

    public Map<String, IpRecord> getIpv4Cache() {
        return ipv4Cache;
    }

    public Map<String, IpRecord> getIpv6Cache() {
        return ipv6Cache;
    }

    /**
     * Set before applyConfig so the probing thread reports every ping and completion to it.
     */
    public void setOnPingListener(PingListener pingListener) {
        this.pingListener = pingListener;
    }
}
