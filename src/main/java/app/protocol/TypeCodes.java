package app.protocol;

import codec.HeaderEncoder;

/**
 * 常量表-类型相关
 */

public final class TypeCodes {
    /**
     * Both values are built with HeaderEncoder.fromInt; code that compares them must use whatever
     * equality HeaderEncoder defines.
     */
    public static final HeaderEncoder typeZero = HeaderEncoder.fromInt(0);
    public static final HeaderEncoder typeOne = HeaderEncoder.fromInt(1);
}
