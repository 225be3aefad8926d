package tcpping;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.util.concurrent.Future;

import net.tcpping.TcpPingListener;
import inke.protocol.ProtocolPacket;

/**
 * Netty listener that forwards a finished write to TcpPingConnection.onSendComplete with the send
 * time, packet and callback captured when the write was issued.
 */
public final class SendFutureListener implements ChannelFutureListener {

    public final TcpPingConnection connection;
    public final long sentAt;
    public final ProtocolPacket request;
    public final TcpPingListener callback;

    public SendFutureListener(TcpPingConnection connection, long sentAt, ProtocolPacket request,
                              TcpPingListener callback) {
        this.connection = connection;
        this.sentAt = sentAt;
        this.request = request;
        this.callback = callback;
    }

    @Override
    public final void operationComplete(final Future future) throws Exception {
        // The cast holds because this listener is only added to the ChannelFuture returned by
        // writeAndFlush.
        connection.onSendComplete(sentAt, request, callback, (ChannelFuture) future);
    }
}
