/*
 * Netty inbound handler that bridges channel events to a TcpConnection. Each inbound buffer is
 * copied into a byte array and handed over, user events are forwarded, and lifecycle changes
 * become report calls. exceptionCaught only records the throwable in lastError and passes it on.
 * channelInactive later reads it to choose between an error report plus a failure with code 1000,
 * or a plain failure with code 0.
 */
package app.netty;

import channel.ChannelCallback;
import connection.TcpConnection;
import app.log2.IKLog;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

public class NettyHandler<T> extends SimpleChannelInboundHandler<ByteBuf> implements ChannelCallback {

    public final TcpConnection<T> callback;

    public volatile Throwable lastError = null;

    public NettyHandler(TcpConnection<T> callback) {
        this.callback = callback;
    }

    @Override
    public void channelRead0(ChannelHandlerContext ctx, ByteBuf msg) {
        // Copying drains the readable bytes. SimpleChannelInboundHandler releases msg after this
        // returns, so the buffer itself must not be kept.
        byte[] bytes = new byte[msg.readableBytes()];
        msg.readBytes(bytes);
        callback.onBytesReceived(bytes);
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        super.channelActive(ctx);
        this.callback.reportClosed();
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        super.channelInactive(ctx);
        Throwable cause = lastError;
        if (cause != null) {
            this.callback.reportError(1000, cause);
        }
        this.callback.reportFailure(cause == null ? 0 : 1000,
                cause == null ? "inactive" : cause + "");
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        IKLog.warn("NettyInBoundHandler", "netty exception: " + cause);
        this.lastError = cause;
        super.exceptionCaught(ctx, cause);
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        super.userEventTriggered(ctx, evt);
        if (evt != null) {
            callback.notifyEvent(evt);
        }
    }
}
