package app.codec;

import inke.protocol.ProtocolPacket;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import packet.BodyTransform;

/**
 * Inbound: passes each packet's body through the cipher function (the session's RC4 once the
 * handshake has given one, else unchanged) before the handlers after it read the packet.
 */
public class DecryptHandler extends ChannelInboundHandlerAdapter {

    public final BodyTransform.Function function;

    public DecryptHandler(BodyTransform.Function function) {
        this.function = function;
    }

    /**
     * Every message goes on down the pipeline; only ProtocolPacket bodies are changed.
     */
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (msg instanceof ProtocolPacket) {
            ProtocolPacket packet = (ProtocolPacket) msg;
            // Null and empty bodies pass untouched; the function never sees them.
            if (packet.body != null && packet.body.length > 0) {
                // The body is replaced on the same packet object, which the later handlers
                // receive.
                packet.body = function.apply(packet.body);
            }
        }
        super.channelRead(ctx, msg);
    }
}
