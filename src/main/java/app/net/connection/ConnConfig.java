/*
 * Plain holder for connection settings: timeout and interval numbers, qos cache and ack values,
 * IPv4 and IPv6 host lists, backup URIs and channel configs. It has no logic beyond toString, and
 * every field is public and mutable with no defaults set by the constructor.
 */
package app.net.connection;

import app.conn.channel.ChannelConfig;
import app.net.address.HostAddressV4;
import app.net.address.HostAddressV6;

import java.util.Arrays;
import java.util.List;

public class ConnConfig {
    public int heartbeatInterval;
    public int connectTimeout;
    public int handshakeTimeout;
    public int loginTimeout;
    public int subscribeTimeout;
    public int backupConnectTimeout;
    public int backupReadTimeout;
    public int linkSession;
    public long qosMsgCacheTimeout;
    public long qosMsgAckInterval;

    /**
     * IPv4 and IPv6 hosts are kept in separate typed lists. Either list may be null, which
     * toString prints as null.
     */
    public List<HostAddressV4> host;
    public List<HostAddressV6> hostV6;
    public String[] singleBackupUri;

    public List<ChannelConfig> channelConfigs;

    public ConnConfig() {
    }

    @Override
    public String toString() {
        // Arrays.toString is needed for singleBackupUri because an array's own toString shows only
        // its type and identity hash. The lists print each element's toString.
        return "ConnConfig{" +
                "heartbeat_interval=" + heartbeatInterval +
                ", connect_timeout=" + connectTimeout +
                ", handshake_timeout=" + handshakeTimeout +
                ", login_timeout=" + loginTimeout +
                ", subscribe_timeout=" + subscribeTimeout +
                ", backup_connect_timeout=" + backupConnectTimeout +
                ", backup_read_timeout=" + backupReadTimeout +
                ", link_session=" + linkSession +
                ", qos_msg_cache_timeout=" + qosMsgCacheTimeout +
                ", qos_msg_ack_interval=" + qosMsgAckInterval +
                ", host=" + host +
                ", hostV6=" + hostV6 +
                ", single_backup_uri=" + Arrays.toString(singleBackupUri) +
                ", channelConfigs=" + channelConfigs +
                '}';
    }
}
