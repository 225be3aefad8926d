package app.codec;

import inke.protocol.ProtocolPacket;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;

import packet.BodyTransform;

/**
 * Outbound: passes each packet's body through the cipher function (ConnectionFactory's: the session's
 * RC4 once the handshake has given one, else unchanged) before it is encoded.
 */
public class EncryptHandler extends ChannelOutboundHandlerAdapter {

    public final BodyTransform.Function function;

    public EncryptHandler(BodyTransform.Function function) {
        this.function = function;
    }

    /**
     * Every message is forwarded; only ProtocolPacket bodies are changed first.
     */
    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        if (msg instanceof ProtocolPacket) {
            ProtocolPacket packet = (ProtocolPacket) msg;
            // Null and empty bodies pass untouched; the function never sees them.
            if (packet.body != null && packet.body.length > 0) {
                // The packet's own body is replaced, so the caller's packet holds the ciphered
                // bytes afterwards.
                packet.body = function.apply(packet.body);
            }
        }
        // The original promise goes on, so the write's completion still reaches the caller.
        super.write(ctx, msg, promise);
    }
}
