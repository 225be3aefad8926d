/*
 * Reads unsigned 8-, 16-, 24- and 32-bit values from a ByteBuffer, widening each into a larger
 * signed type so a set top bit is not taken as a sign. The plain variants advance the buffer's
 * position, while the At variants read at an absolute offset and leave the position unchanged.
 */
package app.bytes;

import java.nio.ByteBuffer;

public class ByteBufferReader {
    public static int readUInt24(ByteBuffer buffer, int offset) {
        // The three bytes are assembled most significant first, whatever the buffer's byte order;
        // bytes 0x01, 0x02, 0x03 give 0x010203 = 66051.
        return ((buffer.get(offset) & 0xff) << 16) | ((buffer.get(offset + 1) & 0xff) << 8) | (buffer.get(offset + 2) & 0xff);
    }

    public static short readUInt8(ByteBuffer buffer) {
        return (short) (buffer.get() & 0xff);
    }

    public static short readUInt8At(ByteBuffer buffer, int offset) {
        return (short) (buffer.get(offset) & 0xff);
    }

    public static long readUInt32(ByteBuffer buffer) {
        // Masking with 0xffffffffL turns a getInt result of -1 into 4294967295 instead of a
        // negative long.
        return buffer.getInt() & 0xffffffffL;
    }

    public static long readUInt32At(ByteBuffer buffer, int offset) {
        return buffer.getInt(offset) & 0xffffffffL;
    }

    public static int readUInt16(ByteBuffer buffer) {
        return buffer.getShort() & 0xffff;
    }

    public static int readUInt16At(ByteBuffer buffer, int offset) {
        return buffer.getShort(offset) & 0xffff;
    }
}
