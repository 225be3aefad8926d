package app.flutter.args;

public class ArgumentParser {

    /** Converts an Integer or Long argument to long; anything else yields 0. */
    public static long toLong(Object val) {
        if (val == null) {
            return 0;
        }

        if (val instanceof Integer) {
            return (Integer) val;
        } else if (val instanceof Long) {
            return (Long) val;
        }

        return 0;
    }
}
