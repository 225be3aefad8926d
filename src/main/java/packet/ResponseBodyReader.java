package packet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import app.protocol2.BitFlags;
import conn.codec.ConnPacket;
import tech.fenmeria.comm.conn.core.InkeConnException;
import tech.fenmeria.comm.conn.core.uint.UInt16;
import unsigned.UInt32;
import unsigned.UInt8;

/**
 * The wire form of a ConnPacket, big-endian: mark 1, version 2, basic 1, cmd 2, seq 2, uid 4,
 * session 4, resCode 2, body length 2 (at offset 18, as LengthFieldFrameDecoder reads it), the
 * body, then, when the mark's high bit is set, a 4-byte extension header length and that header.
 */
public final class ResponseBodyReader {

    /** One whole frame, as the frame decoder cuts it. */
    public static ConnPacket fromBytes(byte[] bytes) {
        return fromBuffer(ByteBuffer.wrap(bytes));
    }

    /** Reads one packet from the buffer's position on and leaves the position after it. */
    public static ConnPacket fromBuffer(ByteBuffer buffer) {
        // Sets the order on the caller's buffer; it stays big-endian afterwards.
        buffer.order(ByteOrder.BIG_ENDIAN);
        // The fixed part is 1+2+1+2+2+4+4+2+2 = 20 bytes.
        if (buffer.remaining() < 20) {
            throw new InkeConnException("packet too short: " + buffer.remaining());
        }
        ConnPacket packet = new ConnPacket();
        packet.mark = UInt8.readFrom(buffer);
        packet.version = UInt16.read(buffer);
        packet.basic = UInt8.readFrom(buffer);
        packet.cmd = UInt16.read(buffer);
        packet.seq = UInt16.read(buffer);
        packet.uid = UInt32.readFrom(buffer);
        packet.session = UInt32.readFrom(buffer);
        packet.resCode = UInt16.read(buffer);
        // Unsigned 16 bits, so a body holds at most 65535 bytes.
        int bodyLength = UInt16.read(buffer).getValue();
        // Checked before reading so a short buffer fails with this message, not
        // BufferUnderflowException.
        if (buffer.remaining() < bodyLength) {
            throw new InkeConnException("body truncated: " + buffer.remaining() + " < " + bodyLength);
        }
        byte[] body = new byte[bodyLength];
        buffer.get(body);
        packet.setBodyBytes(body, true);
        if (BitFlags.isHighBitSetInt(packet.mark.toUnsignedInt())) {
            if (buffer.remaining() < 4) {
                throw new InkeConnException("header length missing");
            }
            // Masked to read all 32 bits as unsigned; a length over what remains is rejected
            // before the int cast sizes the array.
            long headerLength = UInt32.readFrom(buffer).value & 0xFFFFFFFFL;
            if (buffer.remaining() < headerLength) {
                throw new InkeConnException("header truncated: " + buffer.remaining() + " < " + headerLength);
            }
            byte[] header = new byte[(int) headerLength];
            buffer.get(header);
            packet.setHeaderBytes(header, true);
        }
        return packet;
    }

    /** The packet's bytes as sent; the header part is written only when the mark's high bit is set. */
    public static byte[] toBytes(ConnPacket packet) {
        boolean hasHeader = BitFlags.isHighBitSetInt(packet.mark.toUnsignedInt());
        byte[] body = packet.body == null ? ConnPacket.EMPTY_BODY : packet.body;
        byte[] header = packet.header == null ? ConnPacket.EMPTY_HEADER : packet.header;
        // E.g. a 10-byte body with a 6-byte header: 20 + 10 + 4 + 6 = 40 bytes.
        int length = 20 + body.length + (hasHeader ? 4 + header.length : 0);
        ByteBuffer buffer = ByteBuffer.allocate(length).order(ByteOrder.BIG_ENDIAN);
        packet.mark.write(buffer);
        packet.version.writeTo(buffer);
        packet.basic.write(buffer);
        packet.cmd.writeTo(buffer);
        packet.seq.writeTo(buffer);
        packet.uid.write(buffer);
        packet.session.write(buffer);
        packet.resCode.writeTo(buffer);
        UInt16.valueOf(body.length).writeTo(buffer);
        buffer.put(body);
        if (hasHeader) {
            UInt32.fromLong(header.length).write(buffer);
            buffer.put(header);
        }
        // The buffer is heap-allocated and exactly filled, so array() is the whole frame.
        return buffer.array();
    }
}
