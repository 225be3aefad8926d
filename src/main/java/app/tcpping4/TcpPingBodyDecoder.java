/*
 * A Netty inbound handler. For ProtocolPacket messages whose command is in acceptedTypes and whose
 * body is non-empty, it gunzips the body into msg.text and then passes the same packet to the next
 * handler. Packets are forwarded whether decoding happened, was skipped or failed.
 */
package app.tcpping4;

import app.protocol.CommandCodes;

import app.pipeline.MsgIdAware;
import inke.protocol.ProtocolPacket;
import app.util.CoreUtils;
import app.util.IoUtils;
import app.util.Log2;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.util.Arrays;
import java.util.List;

import tech.fenmeria.tcpping.conn.codec.uint.UInt16;

public class TcpPingBodyDecoder extends SimpleChannelInboundHandler<ProtocolPacket> implements MsgIdAware {
    /**
     * Holds one command code; contains compares with UInt16 equals, so adding codes here widens
     * which bodies get unzipped.
     */
    public static final List<UInt16> acceptedTypes = Arrays.asList(
            CommandCodes.extendedCode
    );

    public TcpPingBodyDecoder() {
        // Passing the class limits channelRead0 to ProtocolPacket messages;
        // SimpleChannelInboundHandler passes any other message on untouched.
        super(ProtocolPacket.class);
    }

    @Override
    public void channelRead0(ChannelHandlerContext ctx, ProtocolPacket msg) {
        decodeBody(msg);
        ctx.fireChannelRead(msg);
    }

    // Only bodies of the command types in acceptedTypes are decoded into text.
    public void decodeBody(ProtocolPacket msg) {
        if (CoreUtils.isEmptyBytes(msg.body)) return;
        if (!acceptedTypes.contains(msg.cmd)) return;

        try {
            byte[] decrypted = IoUtils.gunzip(msg.body);
            msg.text = CoreUtils.bytesToString(decrypted);
        } catch (Exception e) {
            // On failure msg.text keeps its previous value, and channelRead0 still forwards the
            // packet.
            Log2.error("TcpPingMsgBodyDecoder", "" + msg, e);
        }
    }
}
