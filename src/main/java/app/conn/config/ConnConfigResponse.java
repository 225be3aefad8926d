/*
 * Holds connection settings read from JSON and turns them into per-type ChannelConfig objects.
 * fromJson binds the annotated fields through JsonUtils and also keeps the whole text as an
 * org.json object in originalJson. fromTimeConfig reaches the same result by serializing a
 * TimeConfig first. getChannelConfig needs that kept object: for "tcp" it builds addresses from
 * the single_ips and link_ipv6s fields, and for any other type it reads a nested object named by
 * the type, with score, ipv4 and ipv6 entries.
 */
package app.conn.config;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import app.conn.channel.ChannelConfig;
import app.log2.IKLog;
import config.TimeConfig;

import json.adapter.JsonUtils;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * tcp connection configurations
 */
public class ConnConfigResponse {

    /**
     * Returns null when JsonUtils yields null. If binding works but org.json rejects the text, the
     * bound response is still returned with originalJson left null, so getChannelConfig then
     * returns null for every type.
     */
    public static ConnConfigResponse fromJson(String json) {
        ConnConfigResponse response = JsonUtils.fromJson(json, ConnConfigResponse.class);
        if (response != null) {
            try {
                // Keeps the raw object so getChannelConfig can read sections that no field maps,
                // such as a nested object per channel type.
                response.originalJson = new JSONObject(json);
            } catch (JSONException e) {
                IKLog.error("ConnConfigResponse", "obtain original json exception: " + e);
            }
        }

        return response;
    }

    /**
     * Sends a TimeConfig through JSON so that its values are read by the same serialized keys as a
     * server reply. An empty serialization gives null.
     */
    public static ConnConfigResponse fromTimeConfig(TimeConfig timeConfig) {
        String json = JsonUtils.toJson(timeConfig);
        if (TextUtils.isEmpty(json)) {
            return null;
        }

        return fromJson(json);
    }

    @SerializedName("dm_error")
    public int dm_error;

    @SerializedName("error_msg")
    public String error_msg;

    /**
     * The JSON key uaconnect_timeout fills connect_timeout, and several fields below are also read
     * under other keys. Changing an annotation changes which key is read, while renaming the field
     * does not.
     */
    @SerializedName("uaconnect_timeout")
    public int connect_timeout;

    @SerializedName("heartbeat_interval")
    public int heartbeat_interval;

    @SerializedName("handshake_timeout")
    public int handshake_timeout;

    @SerializedName("ua_login_timeout")
    public int login_timeout;

    @SerializedName("subscribe_timeout")
    public int subscribe_timeout;

    @SerializedName("sa_backup_connect_timeout")
    public int backup_connect_timeout;

    @SerializedName("sa_backup_readtimeout")
    public int backup_read_timeout;

    @SerializedName("single_ips")
    public ArrayList<String> single_ips;  // data formatted as ip:port

    @SerializedName("link_session")
    public int link_session;

    @SerializedName("single_backup_uri")
    public String[] single_backup_uri;

    @SerializedName("link_ipv6s")
    public ArrayList<LinkAddress> link_ipv6s;

    @SerializedName("maidian_merge_interval")
    public long maidian_merge_interval;

    @SerializedName("qos_ack_interval")
    public long qos_ack_interval;

    @SerializedName("qos_cache_timeout")
    public long qos_cache_timeout;

    /**
     * Filled by fromJson after binding rather than from a JSON key. While it is null,
     * getChannelConfig has nothing to read.
     */
    @Expose(serialize = false, deserialize = false)
    public JSONObject originalJson;

    /**
     * Builds the tcp channel from the flat fields, with a fixed score of 100. Each single_ips
     * entry must split on ':' into exactly two non-empty parts: "h:443" gives ip "h" and port
     * "443", while "h" or "a:b:c" is dropped.
     */
    private ChannelConfig getTcpChannelConfig(String type) {
        ChannelConfig channelConfig = new ChannelConfig();
        channelConfig.type = type;
        channelConfig.score = 100;

        if (single_ips != null && !single_ips.isEmpty()) {
            // ipv4 stays null, not empty, when single_ips is null or empty. It can end up empty
            // when every entry is rejected.
            channelConfig.ipv4 = new ArrayList<ChannelConfig.ChannelAddress>();
            for (String ip : single_ips) {
                if (!TextUtils.isEmpty(ip)) {
                    String[] addr = ip.split(":");
                    if (addr.length == 2 && !TextUtils.isEmpty(addr[0]) && !TextUtils.isEmpty(addr[1])) {
                        ChannelConfig.ChannelAddress channelAddress = new ChannelConfig.ChannelAddress();
                        channelAddress.ip = addr[0];
                        channelAddress.port = addr[1];
                        channelConfig.ipv4.add(channelAddress);
                    }
                }
            }
        }

        // IPv6 entries are copied without checks. Only null elements are skipped, so blank ip or
        // port values pass through.
        if (link_ipv6s != null && !link_ipv6s.isEmpty()) {
            channelConfig.ipv6 = new ArrayList<ChannelConfig.ChannelAddress>();
            for (LinkAddress address : link_ipv6s) {
                if (address != null) {
                    ChannelConfig.ChannelAddress channelAddress = new ChannelConfig.ChannelAddress();
                    channelAddress.ip = address.ipv6;
                    channelAddress.port = address.port;
                    channelConfig.ipv6.add(channelAddress);
                }
            }
        }

        return channelConfig;
    }

    /**
     * type must be non-null because equalsIgnoreCase is called on it. "TCP" in any case takes the
     * tcp path, and the caller's spelling is kept as the type. A null originalJson gives null even
     * for tcp, although the tcp path reads only bound fields.
     */
    public ChannelConfig getChannelConfig(String type) {
        if (this.originalJson == null) {
            return null;
        }

        if (type.equalsIgnoreCase("tcp")) {
            return getTcpChannelConfig(type);
        }

        ChannelConfig channelConfig = new ChannelConfig();
        JSONObject channelJson = this.originalJson.optJSONObject(type);
        // A missing section, or a key whose value is not an object, gives null rather than an
        // empty config.
        if (channelJson == null) {
            return null;
        }

        channelConfig.type = type;
        // A missing score becomes -1, which is below the fixed 100 given to tcp.
        channelConfig.score = channelJson.optInt("score", -1);

        JSONArray ipv4Array = channelJson.optJSONArray("ipv4");
        JSONArray ipv6Array = channelJson.optJSONArray("ipv6");

        if (ipv4Array != null) {
            // The array is written back to text and parsed as a list of ChannelAddress. An absent
            // key leaves the list null.
            channelConfig.ipv4 = JsonUtils.fromJsonType(ipv4Array.toString(), TypeToken.getParameterized(ArrayList.class, ChannelConfig.ChannelAddress.class).getType());
        }

        if (ipv6Array != null) {
            channelConfig.ipv6 = JsonUtils.fromJsonType(ipv6Array.toString(), TypeToken.getParameterized(ArrayList.class, ChannelConfig.ChannelAddress.class).getType());
        }

        return channelConfig;
    }

    @Override
    public String toString() {
        return "ConnConfigResponse{" +
                "dm_error=" + dm_error +
                ", error_msg='" + error_msg + '\'' +
                ", connect_timeout=" + connect_timeout +
                ", heartbeat_interval=" + heartbeat_interval +
                ", handshake_timeout=" + handshake_timeout +
                ", login_timeout=" + login_timeout +
                ", subscribe_timeout=" + subscribe_timeout +
                ", backup_connect_timeout=" + backup_connect_timeout +
                ", backup_read_timeout=" + backup_read_timeout +
                ", single_ips=" + single_ips +
                ", link_session=" + link_session +
                ", single_backup_uri=" + Arrays.toString(single_backup_uri) +
                '}';
    }

    /**
     * One entry of link_ipv6s. Its ipv6 and port become the ip and port of a ChannelAddress in
     * getTcpChannelConfig.
     */
    public static class LinkAddress {

        public String ipv6;

        public String port;

        @Override
        public String toString() {
            return "LinkAddress{" +
                    "ip=" + ipv6 +
                    "', port='" + port + '\'' +
                    '}';
        }
    }
}
