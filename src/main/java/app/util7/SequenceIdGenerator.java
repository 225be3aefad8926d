/*
 * Makes numeric ids as the millisecond time times 1000 plus a sequence that cycles from 1 to 999.
 */
package app.util7;

import app.log2.IKLog;

/**
 * id生成器
 */
public class SequenceIdGenerator {

    public static long lastTime = 0; // timestamp
    public static long sequence = 0;
    public static int maxSequence = 999;

    public synchronized static long nextId() {
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastTime < 0) {
            IKLog.warn("", "发现时钟回拨现象");
        }
        if (sequence == maxSequence) {
            sequence = 0;
        }
        sequence += 1;
        lastTime = currentTime;
        // For example, time 1700 with sequence 4 gives 1700004; a clock that moves backwards is
        // only logged, not corrected.
        return currentTime * 1000L + sequence;
    }
}
