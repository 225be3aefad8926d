/*
 * Tells how many bytes the next complete frame takes up from the buffer's current position, or -1
 * while too few bytes are buffered. It reads a big-endian length field at a fixed offset. When the
 * first byte's high bit is set, it also reads a second length field placed right after the first
 * section and adds that section too. All reads are absolute, so the buffer's position is never
 * moved.
 */
package conn.codec;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import app.bytes.ByteBufferReader;
import app.protocol2.BitFlags;

import tech.fenmeria.comm.conn.core.InkeConnException;

public class LengthFieldFrameDecoder implements FrameDecoder {
    public final int lengthFieldOffset;
    public final int lengthFieldLength;
    public final int extraLengthFieldLength;

    public LengthFieldFrameDecoder() {
        // Defaults: the 2-byte length sits at offset 18, and the optional extra length is 4 bytes.
        // For example, with the high bit set, a length field of 100 and an extra field of 20: 18 +
        // 2 + 100 = 120, then 120 + 4 + 20 = 144.
        this(18, 2, 4);
    }

    public LengthFieldFrameDecoder(int lengthFieldOffset,
                            int lengthFieldLength,
                            int extraLengthFieldLength) {
        this.lengthFieldOffset = lengthFieldOffset;
        this.lengthFieldLength = lengthFieldLength;
        this.extraLengthFieldLength = extraLengthFieldLength;
    }

    @Override
    public int getFrameLength(ByteBuffer buffer) {
        final ByteOrder originByteOrder = buffer.order();
        // The length fields are read as big-endian.
        buffer.order(ByteOrder.BIG_ENDIAN);

        int offset = buffer.position();
        int remaining = buffer.remaining();

        // 不足一个字节
        if (remaining < 1) {
            return -1;
        }


        // If extra length is set, check if the mark bit is set(highest bit set when 1)
        final boolean hasExtraLength = hasExtraLength(buffer, offset);

        // Not enough data if the length field could not be read.
        if (buffer.remaining() < lengthFieldOffset + lengthFieldLength) {
            return -1;
        }

        // The index is absolute (position plus offset), while the check above compares against
        // remaining, which counts from the position.
        int lengthFieldValue = readLengthField(buffer, lengthFieldOffset + offset, lengthFieldLength);

        // 帧长度计算
        int frameLength = lengthFieldOffset + lengthFieldLength + lengthFieldValue;

        // 有扩展包
        if (hasExtraLength) {
            // Not enough data to read extra length
            if (buffer.remaining() < frameLength + extraLengthFieldLength) {
                return -1;
            }
            // 读取4字节的扩展包长度，并纳入整体帧的总长度中
            int extraFieldLength = readLengthField(buffer, offset + frameLength, extraLengthFieldLength);
            // The extra field and the section it measures are added on top of the first section.
            frameLength = frameLength + extraLengthFieldLength + extraFieldLength;
        }

        buffer.order(originByteOrder);
        // A frame counts only when all of its bytes are present; otherwise the caller waits for
        // more data.
        if (buffer.remaining() >= frameLength) {
            return frameLength;
        }
        return -1;
    }


    /**
     * Sizes 1 to 4 read unsigned values, and size 8 reads a signed long. Any result above
     * Integer.MAX_VALUE throws, so the returned length always fits an int.
     */
    public final int readLengthField(
            ByteBuffer buffer, int offset, int length) {
        long frameLength;
        switch (length) {
            case 1 -> frameLength = (long) ByteBufferReader.readUInt8At(buffer, offset);
            case 2 -> frameLength = (long) ByteBufferReader.readUInt16At(buffer, offset);
            case 3 -> frameLength = (long) ByteBufferReader.readUInt24(buffer, offset);
            case 4 -> frameLength = ByteBufferReader.readUInt32At(buffer, offset);
            case 8 -> frameLength = buffer.getLong(offset);
            default -> throw new InkeConnException("DecoderException: unsupported lengthFieldLength: "
                    + this.lengthFieldLength + " (expected: 1, 2, 3, 4, or 8)");
        }
        if (frameLength <= Integer.MAX_VALUE) {
            return (int) frameLength;
        }
        throw new InkeConnException("CorruptedFrameException: too long len: " + frameLength +
                ", exceed" + Integer.MAX_VALUE);
    }

    /**
     * An absolute get, which leaves the position unchanged; the caller must make sure at least one
     * byte remains.
     */
    public final boolean hasExtraLength(ByteBuffer buffer, int offset) {

        byte markFlag = buffer.get(offset);
        return BitFlags.isHighBitSet(markFlag);
    }
}
