/*
 * Each build method first asks findLoggedInChannel for a channel. When none is found, it fails the
 * callback with code 2002 and returns null instead of a packet, so callers must treat null as not
 * sent. Otherwise the channel builds the packet. Array requests pass their header string through
 * without a max-id. Binary requests give addMaxIdAsync the caller's header or a new object, and
 * object requests always give it a new one.
 */
package app.request;

import org.json.JSONArray;
import org.json.JSONObject;

import app.callback2.AckCallback;
import app.callback2.AckCallbacks;
import app.conn.Connection2;
import app.connection.ConnectionChannel;
import app.expiry.TimestampSource;
import conn.codec.ConnPacket;
import message.unique.UniqueMessageHelper;
import tech.fenmeria.comm.conn.core.uint.UInt16;
import unsigned.UInt8;

/**
 * Sends a request of the connection on its first logged-in channel. Object and binary requests
 * carry the newest received msg-id as "max-id" in their extension header, as the HTTP backup's
 * subscribe does; with no logged-in channel the callback fails with 2002 and nothing is sent.
 */
public class RequestBuilder {

    /**
     * Made from the constructor's timestamp source and shared by every build of this instance.
     */
    public final UniqueMessageHelper uniqueHelper;

    public RequestBuilder(TimestampSource source) {
        this.uniqueHelper = new UniqueMessageHelper(source);
    }

    public ConnPacket buildArrayRequest(Connection2 connection, UInt16 cmd, UInt8 basic, JSONArray data, String header, AckCallback callback) {
        ConnectionChannel channel = findLoggedInChannel(connection);
        if (channel == null) {
            AckCallbacks.notifyFailure(callback, 2002, "no logged-in channel");
            return null;
        }
        return channel.buildArrayMessage(cmd, basic, data, header, callback);
    }

    public ConnPacket buildBinaryRequest(Connection2 connection, UInt16 cmd, byte[] body, JSONObject header, AckCallback callback) {
        ConnectionChannel channel = findLoggedInChannel(connection);
        if (channel == null) {
            AckCallbacks.notifyFailure(callback, 2002, "no logged-in channel");
            return null;
        }
        // A given header is passed on as the same object, so whatever addMaxIdAsync adds lands in
        // the caller's own JSONObject.
        JSONObject extra = header == null ? new JSONObject() : header;
        uniqueHelper.addMaxIdAsync(extra);
        return channel.buildBinaryMessage(cmd, body, extra, callback);
    }

    public ConnPacket buildObjectRequest(Connection2 connection, UInt16 cmd, JSONObject busBuf, AckCallback callback) {
        ConnectionChannel channel = findLoggedInChannel(connection);
        if (channel == null) {
            AckCallbacks.notifyFailure(callback, 2002, "no logged-in channel");
            return null;
        }
        JSONObject extra = new JSONObject();
        uniqueHelper.addMaxIdAsync(extra);
        return channel.buildObjectMessage(cmd, busBuf, extra, callback);
    }

    /**
     * Returns the first channel, in the map's iteration order, that is non-null and reports both
     * isActive and isReconnecting; it returns null when none does or the map is empty.
     */
    public static ConnectionChannel findLoggedInChannel(Connection2 connection) {
        for (ConnectionChannel channel : connection.getChannels().values()) {
            if (channel != null && channel.isActive() && channel.isReconnecting()) {
                return channel;
            }
        }
        return null;
    }
}
