/*
 * Defines the protocol's command identifiers as shared unsigned 16-bit constants, each built once
 * from a hex literal with UInt16.fromInt. Requests and their acknowledgements have separate codes;
 * for example, heartbeatRequest is 0x4004 and heartbeatAck is 0x4013. Because every field is
 * public, static and final, senders and receivers compare against these same instances.
 */
package app.protocol;

import tech.fenmeria.tcpping.conn.codec.uint.UInt16;

/**
 * 常量表-协议命令相关
 */
public final class CommandCodes {
    public static final UInt16 connectRequest = UInt16.fromInt(0x4000);
    public static final UInt16 connectAck = UInt16.fromInt(0x4003);
    public static final UInt16 heartbeatRequest = UInt16.fromInt(0x4004);
    public static final UInt16 heartbeatAck = UInt16.fromInt(0x4013);
    public static final UInt16 closeRequest = UInt16.fromInt(0x4002);
    public static final UInt16 dataMessage = UInt16.fromInt(0x5003);  // 20483
    public static final UInt16 dataAck = UInt16.fromInt(0x5004);
    public static final UInt16 versionCode = UInt16.fromInt(0x0015); // 21
    public static final UInt16 sessionCode = UInt16.fromInt(0x4C04);
    public static final UInt16 resultCode = UInt16.fromInt(0x4020);
    public static final UInt16 extendedCode = UInt16.fromInt(0xB002); // 45058
    public static final UInt16 queryRequest = UInt16.fromInt(0x4005);  // 16389
    public static final UInt16 queryResult = UInt16.fromInt(0x4011);
    public static final UInt16 queryAck = UInt16.fromInt(0x4012);
}
