package tcpping;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;

import net.tcpping.TcpPingListener;
import inke.protocol.ProtocolPacket;

/**
 * Netty listener that forwards a finished write to TcpPingClient.onSendComplete with the send
 * time, packet and callback captured when the write was issued.
 */
public final class SendFutureListener implements ChannelFutureListener {

    public final TcpPingClient connection;
    public final long sentAt;
    public final ProtocolPacket request;
    public final TcpPingListener callback;

    public SendFutureListener(TcpPingClient connection, long sentAt, ProtocolPacket request,
                              TcpPingListener callback) {
        this.connection = connection;
        this.sentAt = sentAt;
        this.request = request;
        this.callback = callback;
    }

    @Override
    public final void operationComplete(final ChannelFuture future) throws Exception {
        // Added only to the ChannelFuture that writeAndFlush returns.
        connection.onSendComplete(sentAt, request, callback, future);
    }
}
