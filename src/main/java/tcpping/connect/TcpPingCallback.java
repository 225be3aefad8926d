package tcpping.connect;

import io.netty.channel.Channel;

/**
 * Each connect attempt ends in exactly one of these three methods; cost is in milliseconds.
 */
public interface TcpPingCallback {
    void onConnected(Channel channel, String host, int port, long cost);
    void onFailed(Throwable cause, long cost);
    void onCancelled(String host, int port, long cost);
}
