/*
 * Hands out request ids from one shared counter, wrapping back to 1.
 */
package app.xid;

/**
 * 请求包
 * Xid是发送方一直递增的，从1到0x7fff_ffff循环.
 */
public class XidGenerator {

    public static final XidGenerator INSTANCE = new XidGenerator();
    public static int sequence = 0;

    public synchronized int nextId() {
        int id = ++sequence;
        // Past Integer.MAX_VALUE the increment wraps negative, so the counter restarts and 1 is
        // returned.
        if (id < 0) {
            sequence = 1;
        }
        return sequence;
    }

    public static XidGenerator getInstance() {
        return INSTANCE;
    }
}
