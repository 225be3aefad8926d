/*
 * Defines 16-bit command ids as shared UInt16 constants, plus three fixed orderings of them. Each
 * ordering starts with cmdSessionStart and includes cmdCommonHeader. They differ only in whether
 * cmdExtended or cmdBulk is added, and where it goes.
 */
package app.protocol2;

import java.util.Arrays;
import java.util.List;

import tech.fenmeria.comm.conn.core.uint.UInt16;

public final class CommandIds {

    public static final UInt16 cmdSessionStart = UInt16.valueOf(0x4003);

    public static final UInt16 cmdSessionEnd = UInt16.valueOf(0x4004);

    @Deprecated
    public static final UInt16 cmdLegacyAck = UInt16.valueOf(0x4013);

    public static final UInt16 cmdHeartbeat = UInt16.valueOf(0x4002);

    @Deprecated
    public static final UInt16 cmdLegacyPing = UInt16.valueOf(0x5003);

    @Deprecated
    public static final UInt16 cmdLegacyPong = UInt16.valueOf(0x5004);

    public static final UInt16 cmdVersion = UInt16.valueOf(0x15);

    public static final UInt16 cmdCommonHeader = UInt16.valueOf(0x4C04);

    public static final UInt16 cmdExtended = UInt16.valueOf(0x4020);

    public static final UInt16 cmdBulk = UInt16.valueOf(0xB002);

    public static final UInt16 cmdNotify = UInt16.valueOf(0x4005);

    public static final UInt16 cmdQuery = UInt16.valueOf(0x4011);

    public static final UInt16 cmdUpdate = UInt16.valueOf(0x4012);

    public static final UInt16 cmdDelete = UInt16.valueOf(0x4015);

    /**
     * Arrays.asList gives a fixed-size list: add or remove throws, but set still works and would
     * change the order for every user of this shared constant.
     */
    public static final List<UInt16> seqDefault = Arrays.asList(cmdSessionStart, cmdCommonHeader, cmdExtended);

    /**
     * Here cmdBulk comes before cmdCommonHeader, whereas in seqDefault the extra id comes after
     * it.
     */
    public static final List<UInt16> seqBulk = Arrays.asList(cmdSessionStart, cmdBulk, cmdCommonHeader);

    /**
     * Shortest ordering: only the session start and the common header, in that order.
     */
    public static final List<UInt16> seqMinimal = Arrays.asList(cmdSessionStart, cmdCommonHeader);
}
