package app.codec;

import android.text.TextUtils;

import app.protocol.FrameFlags;

import inke.protocol.ProtocolPacket;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import tech.fenmeria.tcpping.conn.codec.uint.UInt16;

import unsigned.UInt32;

/**
 * Writes a TCP ping packet in the long connection's wire form (packet.ResponseBodyReader), big-endian:
 * mark 1, version 2, basic 1, cmd 2, seq 2, uid 4, session 4, rescode 2, body length 2, the body,
 * then, when the mark's high bit is set, the extension header's length (4) and the header, which is
 * the packet's headerInJson.
 */
public class MsgEncoder extends MessageToByteEncoder<ProtocolPacket> {

    public MsgEncoder() {
        super(ProtocolPacket.class);
    }

    /**
     * mark, version, basic, cmd, seq and rescode have no null fallback here and must be set.
     */
    @Override
    protected void encode(ChannelHandlerContext ctx, ProtocolPacket packet, ByteBuf out) {
        // A null body is written as empty and stored back, so the length field and the bytes
        // agree.
        byte[] body = packet.body == null ? ProtocolPacket.EMPTY_BYTES : packet.body;
        packet.body = body;
        packet.bodyLength = UInt16.fromInt(body.length);
        boolean hasHeader = FrameFlags.isIntHighBitSet(packet.mark.toUnsignedInt());
        // A non-empty headerInJson takes precedence over any header bytes already on the packet.
        if (hasHeader && !TextUtils.isEmpty(packet.headerInJson)) {
            packet.header = packet.headerInJson.getBytes(ProtocolPacket.UTF8_CHARSET);
        }
        // header is never left null, so headLen is 0 when there is none.
        if (packet.header == null) {
            packet.header = ProtocolPacket.EMPTY_BYTES;
        }
        packet.headLen = UInt32.fromLong(packet.header.length);

        out.writeByte(packet.mark.value);
        packet.version.writeTo(out);
        out.writeByte(packet.basic.value);
        packet.cmd.writeTo(out);
        packet.seq.writeTo(out);
        // A missing uid or session goes out as 0.
        out.writeInt(packet.uid == null ? 0 : packet.uid.value);
        out.writeInt(packet.session == null ? 0 : packet.session.value);
        packet.rescode.writeTo(out);
        packet.bodyLength.writeTo(out);
        out.writeBytes(body);
        // Without the flag no header is written, even when header bytes are present.
        if (hasHeader) {
            out.writeInt(packet.header.length);
            out.writeBytes(packet.header);
        }
    }
}
