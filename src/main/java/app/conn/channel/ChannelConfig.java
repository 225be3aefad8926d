package app.conn.channel;

import java.util.ArrayList;

/**
 * One channel type's part of the long connection's server config: its addresses and its score.
 */
public class ChannelConfig {

    /** The channel type, such as "tcp". */
    public String type;

    /** The server's score for this type; -1 when the config gives none. */
    public int score;

    /**
     * The IPv4 addresses the config lists for this channel type.
     */
    public ArrayList<ChannelAddress> ipv4;

    public ArrayList<ChannelAddress> ipv6;

    @Override
    public String toString() {
        return "ChannelConfig{" +
                "type='" + type + '\'' +
                ", score=" + score +
                ", ipv4=" + ipv4 +
                ", ipv6=" + ipv6 +
                '}';
    }

    /** An address as the config gives it; the port is a string. */
    public static class ChannelAddress {
        public String ip;
        /**
         * Kept as the config's text; nothing here checks that it is a number.
         */
        public String port;

        @Override
        public String toString() {
            return ip + ":" + port;
        }
    }
}
