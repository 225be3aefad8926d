/*
 * Immutable wrapper for a 64-bit value held in a long, with zero mapped to the shared ZERO
 * instance. hashCode keeps only the low 32 bits of the value.
 */
package unsigned;

import app.util.CoreUtils;

public final class UInt64 {

    public static final UInt64 ZERO = new UInt64(0);

    public final long value;

    public UInt64(long value) {
        this.value = value;
    }

    public static UInt64 fromLong(long value) {
        if(value == 0) {
            return ZERO;
        }
        // The mask covers all 64 bits, so this check accepts every long, including negatives.
        CoreUtils.checkArgument((value & 0xFFFFFFFFFFFFFFFFL) == value);

        return new UInt64(value);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UInt64 uint32 = (UInt64) o;
        return value == uint32.value;
    }

    @Override
    public int hashCode() {
        return (int) value;
    }

    @Override
    public String toString() {
        return "UInt64{" +value +"}";
    }
}
