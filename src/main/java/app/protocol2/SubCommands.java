/*
 * UInt16 sub-command ids, with two alternative names for the sync id.
 */
package app.protocol2;

import tech.fenmeria.comm.conn.core.uint.UInt16;

public final class SubCommands {

    public static final UInt16 subRead = UInt16.valueOf(0x03);

    public static final UInt16 subWrite = UInt16.valueOf(0x02);

    public static final UInt16 subSync = UInt16.valueOf(0x04);

    /**
     * Both aliases point to the very object in subSync, so they match it even when compared by
     * reference.
     */
    public static final UInt16 subSyncAlias = subSync;

    public static final UInt16 subSyncAlias2 = subSyncAlias;
}
