/*
 * Static helpers that turn connection data into the string fields of tracker records: listing open
 * channels, describing errors, formatting response codes in hex, and stating network availability
 * as "1" or "0".
 */
package app.conn.report;

import app.conn.Connection2;
import app.comm.ConnectionManager;
import app.connection.ConnectionChannel;
import app.util.AppContext;
import tech.fenmeria.comm.conn.core.uint.UInt16;
import tech.fenmeria.comm.facade.InKeConnClient;

import java.util.ArrayList;
import java.util.List;

public class ConnStatUtils {

    /**
     * Returns a new list holding the channel map's values. The list is empty when there is no
     * client or no connection state, so callers can iterate without null checks.
     */
    public static List<ConnectionChannel> getConnections(ConnectionManager manager) {
        final InKeConnClient client = manager.getClient();
        if (client == null) {
            return new ArrayList<>();
        }

        final Connection2 conn = client.getConnState();
        if (conn == null) {
            return new ArrayList<>();
        }

        return new ArrayList<>(conn.getChannels().values());
    }

    public static String describeError(final Throwable t) {
        // A null throwable becomes "unknown"; otherwise the class name and message are joined by a
        // dash, and a null message prints as "null".
        return t == null
                ? "unknown"
                : t.getClass().getName() + "-" + t.getMessage();
    }

    public static String formatResCode(final UInt16 value) {
        // Lower-case hex with no padding, so 16 gives "0x10".
        return "0x" + Integer.toHexString(value.getValue());
    }

    public static String connState() {
        return AppContext.isNetworkAvailable(true) ? "1" : "0";
    }

    public static String intToString(final int i) {
        return String.valueOf(i);
    }

    public static String longToString(final long l) {
        return String.valueOf(l);
    }
}
