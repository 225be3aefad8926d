/*
 * Holds two fixed UInt8 flag values and checks bit 7 (0x80) of a byte or int; for example, 0x89
 * has that bit set and 0x09 does not.
 */
package app.protocol2;

import unsigned.UInt8;

public class BitFlags {

    public static final UInt8 flagSmall = UInt8.fromInt(0x09);

    public static final UInt8 flagLarge = UInt8.fromInt(0x89);

    public static boolean isHighBitSet(final byte value) {
        return (value & 0x80) == 0x80;
    }

    public static boolean isHighBitSetInt(final int value) {
        return (value & 0x80) == 0x80;
    }
}
