/*
 * Defines status values as shared unsigned 16-bit constants built with UInt16.fromInt.
 */
package app.protocol;

import tech.fenmeria.tcpping.conn.codec.uint.UInt16;

/**
 * 常量表-状态相关
 */

public final class StatusCodes {
    public static final UInt16 statusOk = UInt16.fromInt(0x00);
    /**
     * Has the same value 0x00 as statusOk, so a status of zero matches both.
     */
    public static final UInt16 statusNone = UInt16.fromInt(0x00);
    public static final UInt16 statusPending = UInt16.fromInt(0x71);
    public static final UInt16 statusRunning = UInt16.fromInt(0x72);
    public static final UInt16 statusDone = UInt16.fromInt(0x73);
    public static final UInt16 statusFailed = UInt16.fromInt(0x74);
    public static final UInt16 statusCancelled = UInt16.fromInt(0x75);

}
