package app.codec;

import app.protocol.FrameFlags;

import conn.codec.LengthFieldFrameDecoder;

import inke.protocol.ProtocolPacket;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;

import java.util.List;

import tech.fenmeria.tcpping.conn.codec.uint.UInt16;

import unsigned.UInt32;
import unsigned.UInt8;

/**
 * Cuts the TCP ping's inbound stream into whole packets (the long connection's frame lengths,
 * conn.codec.LengthFieldFrameDecoder) and reads each into a ProtocolPacket, as MsgEncoder writes
 * them; the extension header's JSON becomes headerInJson. With decodeText the body is also read as
 * UTF-8 text; the TCP ping leaves it off, its bodies are still encrypted here.
 */
public class MsgDecoder extends FrameDecoder {

    public final boolean decodeText;

    public MsgDecoder(boolean decodeText) {
        super(new LengthFieldFrameDecoder());
        this.decodeText = decodeText;
    }

    /**
     * Emits at most one packet per call.
     */
    @Override
    public void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        // Null means no whole frame has arrived yet; wait for more bytes.
        ByteBuf frame = decodeFrame(in);
        if (frame == null) {
            return;
        }
        // The frame is released even when reading throws, so a bad packet does not leave it held.
        try {
            out.add(read(frame));
        } finally {
            frame.release();
        }
    }

    public ProtocolPacket read(ByteBuf frame) {
        ProtocolPacket packet = new ProtocolPacket();
        // Field order must match MsgEncoder: 20 fixed bytes (1+2+1+2+2+4+4+2+2), then the body.
        packet.mark = UInt8.fromInt(frame.readUnsignedByte());
        packet.version = UInt16.readFrom(frame);
        packet.basic = UInt8.fromInt(frame.readUnsignedByte());
        packet.cmd = UInt16.readFrom(frame);
        packet.seq = UInt16.readFrom(frame);
        packet.uid = UInt32.fromLong(frame.readUnsignedInt());
        packet.session = UInt32.fromLong(frame.readUnsignedInt());
        packet.rescode = UInt16.readFrom(frame);
        packet.bodyLength = UInt16.readFrom(frame);
        // bodyLength is unsigned 16-bit, so a body holds at most 65535 bytes.
        packet.body = new byte[packet.bodyLength.unsignedValue()];
        frame.readBytes(packet.body);
        // The extension header follows the body only when the mark's high bit is set.
        if (FrameFlags.isIntHighBitSet(packet.mark.toUnsignedInt())) {
            // The header length is a 4-byte unsigned value read after the body.
            long headerLength = frame.readUnsignedInt();
            packet.headLen = UInt32.fromLong(headerLength);
            packet.header = new byte[(int) headerLength];
            frame.readBytes(packet.header);
            packet.headerInJson = new String(packet.header, ProtocolPacket.UTF8_CHARSET);
        }
        // Left off for the TCP ping: its bodies are still encrypted here and would not read as
        // text.
        if (decodeText) {
            packet.text = new String(packet.body, ProtocolPacket.UTF8_CHARSET);
        }
        return packet;
    }
}
