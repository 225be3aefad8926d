/*
 * Immutable wrapper that stores an unsigned 32-bit value in a signed int and reads or writes it in
 * a ByteBuffer as four bytes. Values above 2147483647 are kept as their negative int bit pattern,
 * so value, hashCode and toString show the signed form.
 */
package unsigned;

import app.bytes.ByteBufferReader;
import app.util.CoreUtils;

import java.nio.ByteBuffer;

public final class UInt32 {
    public static final UInt32 ZERO = new UInt32(0);
    public final int value;

    public UInt32(int value) {
        this.value = value;
    }

    /**
     * Returns a <code>UInt32</code> for given long value. The long must fit
     * into 32 unsigned bits (at most 4294967295).
     */
    public static UInt32 fromLong(long value) {
        // Zero returns the shared ZERO instance. Other values get a new object, so callers compare
        // with equals.
        if(value == 0) {
            return ZERO;
        }
        // Only 0 to 4294967295 pass this check. For example, 4294967295 becomes -1 after the int
        // cast, the mask widens it back, and the final cast stores -1.
        CoreUtils.checkArgument((value & 0xFFFFFFFFL) == value);
        return new UInt32((int) (0xFFFFFFFFL & (int) value));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UInt32 uint32 = (UInt32) o;
        return value == uint32.value;
    }

    public static UInt32 readFrom(ByteBuffer buffer) {
        return fromLong(ByteBufferReader.readUInt32(buffer));
    }

    public void write(ByteBuffer buffer) {
        buffer.putInt(value);
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return "UInt32{" +value +"}";
    }
}
