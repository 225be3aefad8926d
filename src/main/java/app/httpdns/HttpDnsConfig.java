/*
 * Carries the HTTP DNS part of a remote TimeConfig: the host list to probe, the ping buffer, the
 * on/off switch, the refresh timeout and the IPv6 ordering settings; fromTimeConfig copies the
 * scalars and wraps each non-null host entry in a HostConfig.
 */
package app.httpdns;

import java.util.ArrayList;

import config.TimeConfig;

public class HttpDnsConfig {
    // 允许域名和ip的配置
    public ArrayList<HostConfig> httpdns_hostnames;
    // 缓冲时间阈值
    public int httpdns_buffer;
    // 标识当前采用的是httpdns还是dns,true表示httpdns,false表示dns
    public boolean httpdns_switch;
    // 标识httpdns ip刷新超时时间
    public int httpdns_refresh_timeout;

    //  IPv6 ipv6First
    public boolean httpdns_ipv6_first = true;
    //  IPv6 ipv6Leeway
    public String httpdns_ipv6_leeway = String.valueOf(25L);
    //  IPv6 ipv6LeewayPercent
    public String httpdns_ipv6_leeway_percent = String.valueOf(0.2);

    /**
     * The field defaults above are overwritten here for every converted config. The host list
     * stays null when the source list is null or empty. Each HostConfig's ip and ipv6 refer to the
     * same list objects as the TimeConfig entry.
     */
    public static HttpDnsConfig fromTimeConfig(TimeConfig config) {
        HttpDnsConfig httpDnsConfig = new HttpDnsConfig();
        httpDnsConfig.httpdns_buffer = config.httpdns_buffer;
        httpDnsConfig.httpdns_switch = config.httpdns_switch;
        httpDnsConfig.httpdns_refresh_timeout = config.httpdns_refresh_timeout;

        // IPv6
        httpDnsConfig.httpdns_ipv6_first = config.httpdns_ipv6_first;
        httpDnsConfig.httpdns_ipv6_leeway = config.httpdns_ipv6_leeway;
        httpDnsConfig.httpdns_ipv6_leeway_percent = config.httpdns_ipv6_leeway_percent;

        httpDnsConfig.httpdns_hostnames = null;
        if (config.httpdns_hostnames == null || config.httpdns_hostnames.isEmpty()) {
            return httpDnsConfig;
        }

        httpDnsConfig.httpdns_hostnames = new ArrayList<>();
        for (TimeConfig.HttpDnsHostname hostname : config.httpdns_hostnames) {
            if (hostname == null) {
                continue;
            }
            HostConfig host = new HostConfig();
            host.hostname = hostname.hostname;
            host.ip = hostname.ip;
            // ipv6
            host.ipv6 = hostname.ipv6;
            httpDnsConfig.httpdns_hostnames.add(host);
        }

        return httpDnsConfig;
    }

}
