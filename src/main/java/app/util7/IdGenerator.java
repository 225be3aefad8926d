/*
 * Makes ids from a millisecond timestamp followed by eight random digits.
 */
package app.util7;

/**
 * id生成器
 */
public class IdGenerator {

    public static byte[] lock = new byte[0];

    public static String generate() {
        long key = 0;
        synchronized (lock) {
            key = (long) ((1 + Math.random()) * 1e8);
        }
        // (1 + r) * 1e8 lies in [1e8, 2e8); dropping the leading 1 keeps eight digits, including
        // leading zeros.
        return System.currentTimeMillis() + String.valueOf(key).substring(1);
    }
}
