/*
 * Holds two unsigned 16-bit channel-layer constants created once with UInt16.fromInt.
 */
package app.protocol;

import tech.fenmeria.tcpping.conn.codec.uint.UInt16;

/**
 * 常量表-协议channel layer相关
 */

public final class ChannelCodes {
    public static final UInt16 typeThree = UInt16.fromInt(0x03);
    public static final UInt16 typeTwo = UInt16.fromInt(0x02);
}
