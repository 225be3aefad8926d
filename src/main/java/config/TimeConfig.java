/*
 * Plain data holder for connection and timing settings, filled by Gson from JSON. Fields with
 * @SerializedName read the key named in the annotation, and the rest read a key spelled like the
 * field. Nested static classes mirror nested JSON objects and arrays for QUIC endpoints, IPv6 link
 * endpoints, HTTP DNS hostnames and the service access strategy. Field initializers set the
 * defaults that stay in place when a key is absent from the JSON.
 */
package config;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class TimeConfig {

    @SerializedName("ua_login_timeout")
    public int login_timeout;
    @SerializedName("uaconnect_timeout")
    public int connect_timeout;
    public int handshake_timeout;
    public int subscribe_timeout;
    public int heartbeat_interval;
    public int link_session;
    public int dm_error;
    @SerializedName("sa_backup_connect_timeout")
    public int backup_connect_timeout;
    @SerializedName("sa_backup_readtimeout")
    public int backup_read_timeout;

    public QuicConfig quic;

    public int httpdns_refresh_timeout;
    public int httpdns_buffer;
    public boolean httpdns_switch;
    public ArrayList<HttpDnsHostname> httpdns_hostnames;
    public ArrayList<LinkIpv6Endpoint> link_ipv6s;
    /**
     * An empty string rather than null is left when the key is missing.
     */
    public String error_msg = "";
    public long qos_ack_interval;
    public long maidian_merge_interval;
    public long qos_cache_timeout;
    public ArrayList<String> single_ips;
    public String []single_backup_uri;
    /**
     * These three defaults hold only when the JSON lacks their keys. The leeway values are kept as
     * strings, so String.valueOf(25) gives "25" and String.valueOf(0.2) gives "0.2".
     */
    public boolean httpdns_ipv6_first = true;
    public String httpdns_ipv6_leeway = String.valueOf(25);
    public String httpdns_ipv6_leeway_percent = String.valueOf(0.2);

    public static class LinkIpv6Endpoint {
        public String ipv6;
        public String port;
    }
    public static class QuicConfig {
        public int score;
        public ArrayList<QuicEndpoint> ipv4;
        public ArrayList<QuicEndpoint> ipv6;
        public static class QuicEndpoint {
            public String ip;
            public String port;
        }
    }

    public static class ServiceAccessStrategy {
        public ArrayList<String> mode;
        public StrategyInfo info;
        public static class StrategyInfo {
            public H3Config h3;
            public static class H3Config {
                public boolean enable;
                public ArrayList<String> hosts;
                public ArrayList<String> keys;
            }
        }
    }
    public ServiceAccessStrategy service_access_strategy;

    public static class HttpDnsHostname {
        public String hostname;
        public ArrayList<String> ip;
        public ArrayList<String> ipv6;
    }
}
