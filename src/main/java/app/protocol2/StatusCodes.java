/*
 * UInt16 status codes: zero for the ok and none cases, and 0x71 to 0x75 for the others.
 */
package app.protocol2;

import tech.fenmeria.comm.conn.core.uint.UInt16;

public final class StatusCodes {

    public static final UInt16 statusOk = UInt16.valueOf(0);

    /**
     * Holds the same number as statusOk, so a comparison by value cannot tell the two apart.
     */
    public static final UInt16 statusNone = UInt16.valueOf(0);

    public static final UInt16 statusBusy = UInt16.valueOf(0x71);

    public static final UInt16 statusRetry = UInt16.valueOf(0x72);

    public static final UInt16 statusTimeout = UInt16.valueOf(0x73);

    public static final UInt16 statusDenied = UInt16.valueOf(0x74);

    public static final UInt16 statusFailed = UInt16.valueOf(0x75);
}
