package app.protocol;

import unsigned.UInt8;

/**
 * 常量表-类型相关
 */

public final class TypeCodes {
    /**
     * Both values are built with UInt8.fromInt; code that compares them must use whatever
     * equality UInt8 defines.
     */
    public static final UInt8 typeZero = UInt8.fromInt(0);
    public static final UInt8 typeOne = UInt8.fromInt(1);
}
