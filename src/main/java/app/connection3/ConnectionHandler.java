/*
 * Netty inbound handler that fans channel events out to shared hubs: each ProtocolPacket goes to
 * the state hub, then the packet hub; exceptions go to the state hub, then the exception hub;
 * activation, deactivation and user events reach the state hub only.
 */
package app.connection3;

import inke.protocol.ProtocolPacket;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

public class ConnectionHandler extends SimpleChannelInboundHandler<ProtocolPacket> {

    public final ConnectionStateHub stateHub;
    public final PacketHub packetHub;
    public final ExceptionHub exceptionHub;

    public ConnectionHandler(ConnectionStateHub stateHub, PacketHub packetHub, ExceptionHub exceptionHub) {
        this.stateHub = stateHub;
        this.packetHub = packetHub;
        this.exceptionHub = exceptionHub;
    }

    @Override
    public void channelRead0(ChannelHandlerContext ctx, ProtocolPacket msg) {
        // State listeners see each packet before packet listeners; fireChannelRead then hands the
        // same packet to the next inbound handler, so later handlers still receive it.
        stateHub.onChannelRead(msg);
        packetHub.onPacket(msg);
        ctx.fireChannelRead(msg);
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        super.channelActive(ctx);
        stateHub.onChannelActive();
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        super.channelInactive(ctx);
        stateHub.onChannelInactive();
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // super forwards the exception down the pipeline before either hub is told.
        super.exceptionCaught(ctx, cause);
        stateHub.onExceptionCaught(cause);
        exceptionHub.onException(cause);
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        super.userEventTriggered(ctx, evt);
        stateHub.onUserEvent(evt);
    }
}
