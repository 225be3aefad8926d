package app.util7;

import app.log2.IKLog;
import im.core.AppEnvironment;

/**
 * 断言工具
 */
public class Assertions {

    /** Throws when the condition fails in debug builds, otherwise only logs the error. */
    public static void check(boolean conditionForSuccess, String preConditionError, Object... args) {
        if (isDebug()) {
            if (!conditionForSuccess) {
                throw new AssertionError(String.format(preConditionError, args));
            }
        } else {
            if (!conditionForSuccess) {
                IKLog.error("", "PRE-CONDITION ERROR: " + String.format(preConditionError, args));
            }
        }
    }

    public static boolean isDebug() {
        return AppEnvironment.getInstance().isDebuggable();
    }
}
