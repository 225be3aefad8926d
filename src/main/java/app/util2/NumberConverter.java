/*
 * Widens Integer or Long values to long; null and every other type, such as Double or Short, give
 * 0.
 */
package app.util2;

public class NumberConverter {

    public static long toLong(Object value) {
        if (value == null) {
            return 0L;
        }

        if (value instanceof Integer) {
            return ((Integer)value).longValue();

        } else if (value instanceof Long) {
            return ((Long)value).longValue();
        }

        return 0L;
    }
}
