package unsigned;

import app.bytes.ByteBufferReader;
import app.util.CoreUtils;

import java.nio.ByteBuffer;

/**
 * Value object for "unsigned" 8-bit data type.
 */
public final class UInt8 {
    /**
     * Instances for 0, 1 and 2 are shared; every other value gets a new object.
     */
    public static final UInt8[] CACHED = {
            new UInt8((byte) 0),
            new UInt8((byte) 1),
            new UInt8((byte) 2)};

    public final byte value;

    public UInt8(byte value) {
        this.value = value;
    }

    /**
     * Returns a <code>UInt8</code> for given int value. The int must lie
     * between 0 and 255.
     */
    public static UInt8 fromInt(int value) {
        if (value < CACHED.length && value >= 0) {
            return CACHED[value];
        }

        // Accepts only 0 to 255; negative ints fail even when their low byte is valid.
        CoreUtils.checkArgument((value & 0xFF) == value);
        // 255 is stored as byte -1; toUnsignedInt restores 255.
        return new UInt8((byte) ((byte) value & 0xFF));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UInt8 uint32 = (UInt8) o;
        return value == uint32.value;
    }

    public static UInt8 readFrom(ByteBuffer buffer) {
        return fromInt(ByteBufferReader.readUInt8(buffer));
    }

    /**
     * Returns the value stored by this instance as an <code>int</code>.
     */
    public int toUnsignedInt() {
        return (value & 0xFF);
    }

    public void write(ByteBuffer buffer) {
        buffer.put(value);
    }

    @Override
    public int hashCode() {
        // Hashes the signed byte, so 255 hashes to -1; equal values still hash equally.
        return value;
    }

    @Override
    public String toString() {
        // Prints the signed byte, for example 200 prints as -56.
        return "UInt8{" +value +"}";
    }
}
