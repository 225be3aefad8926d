/*
 * Wraps an unsigned 16-bit value held in an int. The value can be read from or written to a
 * ByteBuffer as two bytes, and passed between Android components as a Parcelable. Values arrive
 * through valueOf, read, the two constructors or CREATOR, and only valueOf and read check the
 * range.
 */
package tech.fenmeria.comm.conn.core.uint;

import android.os.Parcel;
import android.os.Parcelable;

import app.bytes.ByteBufferReader;

import app.util.CoreUtils;

import java.nio.ByteBuffer;

public final class UInt16 implements Parcelable {
    public static final UInt16 ZERO = new UInt16(0);

    public static final Creator<UInt16> CREATOR = new Creator<UInt16>() {
        @Override
        public UInt16 createFromParcel(Parcel source) {
            return new UInt16(source);
        }

        @Override
        public UInt16[] newArray(int size) {
            return new UInt16[size];
        }
    };

    /**
     * Zero returns the shared ZERO instance. Any other value must fit in 0..0xFFFF, or
     * checkArgument rejects it. For example, 0x1234 passes and is stored as 0x1234, while 0x10000
     * or -1 fails the mask test.
     */
    public static UInt16 valueOf(int value) {
        if(value == 0)
            return ZERO;
        CoreUtils.checkArgument((value & 0xFFFF) == value);
        return new UInt16(((short) value) & 0xFFFF);
    }

    public static UInt16 read(ByteBuffer in) {
        // Goes through valueOf, so a value read from the buffer gets the same range check and the
        // shared ZERO.
        return UInt16.valueOf(ByteBufferReader.readUInt16(in));
    }

    public final int value;

    /**
     * Stores the int exactly as given, without the range check that valueOf applies.
     */
    public UInt16(int value) {
        this.value = value;
    }

    public UInt16(Parcel source) {
        this.value = source.readInt();
    }

    public int getValue() {
        // Masks to the low 16 bits, so a wider raw value is reported as only its lower half.
        return value & 0xFFFF;
    }

    public void writeTo(ByteBuffer out) {
        // Writes only the low 16 bits, in the buffer's current byte order.
        out.putShort((short) value);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UInt16 that = (UInt16) o;
        // Compares the stored int, not getValue; hashCode also returns the raw field, so the two
        // stay consistent.
        return value == that.value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return "UInt16{" +
                "0x" + Integer.toHexString(value) +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the full int, which the Parcel constructor reads back unchanged.
        dest.writeInt(this.value);
    }
}
