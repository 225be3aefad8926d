/*
 * Two UInt8 message type values, 0 and 1.
 */
package app.protocol2;

import unsigned.UInt8;

public final class MessageTypes {

    public static final UInt8 typeFirst = UInt8.fromInt(0);
    public static final UInt8 typeSecond = UInt8.fromInt(1);
}
