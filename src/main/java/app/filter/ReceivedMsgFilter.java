/*
 * Drops received packets that its UniqueMessageHelper reports as already seen, returning null for
 * a repeat and the same packet otherwise.
 */
package app.filter;

import app.expiry.TimestampSource;
import app.log2.IKLog;
import conn.codec.ConnPacket;
import message.unique.UniqueMessageHelper;

public class ReceivedMsgFilter {
    public final UniqueMessageHelper filter;

    public ReceivedMsgFilter(TimestampSource source) {
        this.filter = new UniqueMessageHelper(source);
    }

    /**
     * Synchronized so concurrent receivers query the helper one at a time; callers must treat null
     * as a discarded duplicate.
     */
    public synchronized ConnPacket filterDuplicate(final ConnPacket msg) {
        final boolean duplicate = filter.isDuplicate(msg);

        if (duplicate) {
            IKLog.verbose("ReceivedMsgFilter",
                    "收到重复的消息 msg-id=" + String.valueOf(UniqueMessageHelper.getMsgId(msg).get()));
            return null;
        }

        return msg;
    }
}
