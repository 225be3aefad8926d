/*
 * Holds a 16-bit unsigned value, moved as two bytes through Netty ByteBufs and as an int through
 * Android Parcels; equality and hash use the stored int.
 */
package tech.fenmeria.tcpping.conn.codec.uint;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.CoreUtils;

import io.netty.buffer.ByteBuf;

public final class UInt16 implements Parcelable {
    public static final UInt16 ZERO = new UInt16(0);

    public final int value;

    /**
     * Stores the int unchecked; fromInt and readFrom are the range-checked paths.
     */
    public UInt16(int value) {
        this.value = value;
    }

    /**
     * Zero returns the shared ZERO; other values must fit 0..65535, e.g. 0x1FFFF fails because
     * masking it gives 0xFFFF.
     */
    public static UInt16 fromInt(int value) {
        if (value == 0) {
            return ZERO;
        }
        CoreUtils.checkArgument((value & 0xFFFF) == value);
        // The cast binds before the mask: 0xFFFF becomes short -1, then -1 & 0xFFFF restores
        // 65535.
        return new UInt16((short) value & 0xFFFF);
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other != null && UInt16.class == other.getClass() && value == ((UInt16) other).value;
    }

    public static UInt16 readFrom(ByteBuf byteBuf) {
        return fromInt(byteBuf.readUnsignedShort());
    }

    public int unsignedValue() {
        return value & 0xFFFF;
    }

    public void writeTo(ByteBuf byteBuf) {
        // writeShort keeps only the low 16 bits of value.
        byteBuf.writeShort(value);
    }

    /*+ Parcel +*/

    public UInt16(Parcel parcel) {
        this.value = parcel.readInt();
    }

    public static final Creator<UInt16> CREATOR = new Creator<UInt16>() {
        @Override
        public UInt16 createFromParcel(Parcel parcel) {
            return new UInt16(parcel);
        }

        @Override
        public UInt16[] newArray(int size) {
            return new UInt16[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return "UInt16{0x" + Integer.toHexString(value) + "}";
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(value);
    }
}
