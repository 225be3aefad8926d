/*
 * Contract checks for service info code whose reaction depends on ServiceInfoManager's debug flag.
 * On failure each ensure method throws AssertionError in debug mode, but otherwise only logs a
 * tagged violation and returns, so callers carry on past a failed check in release builds. Lazy
 * variants build the message from a supplier and format variants run String.format on the message
 * and args, both only once a check has failed.
 */
package app.serviceinfo;

import app.function.ValueSupplier;
import app.log2.IKLog;

public class Assertions {

    /**
     * Deferred boolean test; every ensure method that takes one calls check exactly once.
     */
    public interface Checker {
        boolean check();
    }

    /**
     * 在完成函数前写的后置条件
     *
     * @param postCondition 后置条件
     * @param message       提示信息
     */
    public static void ensurePostCondition(Checker postCondition, String message, Object... args) {
        // The debug flag is fetched again on every call rather than cached here.
        if (isDebugMode()) {
            if (!postCondition.check()) {
                throw new AssertionError(String.format(message, args));
            }
        } else {
            if (!postCondition.check()) {
                logViolation("POST-CONDITION ERROR", String.format(message, args));
            }
        }
    }

    /**
     * Same as ensurePostCondition but takes a boolean the caller has already computed, so the
     * condition is evaluated even when it holds.
     */
    public static void ensurePostConditionFormat(boolean postCondition, String message, Object... args) {
        if (isDebugMode()) {
            if (!postCondition) {
                throw new AssertionError(String.format(message, args));
            }
        } else {
            if (!postCondition) {
                logViolation("POST-CONDITION ERROR", String.format(message, args));
            }
        }
    }

    /**
     * The supplier is invoked only when the condition fails, so no message string is built on the
     * success path.
     */
    public static void ensurePostConditionLazy(boolean postCondition, ValueSupplier<String> message) {
        if (isDebugMode()) {
            if (!postCondition) {
                throw new AssertionError(message.get());
            }
        } else {
            if (!postCondition) {
                logViolation("POST-CONDITION ERROR", message.get());
            }
        }
    }

    /**
     * 在完成一些修改操作后的后置条件
     *
     * @param invariant 恒量
     * @param message   提示信息
     */
    public static void ensureInvariantLazy(Checker invariant, ValueSupplier<String> message) {
        // The checker runs once per call and the supplier only on failure; failures are tagged as
        // invariant errors.
        if (isDebugMode()) {
            if (!invariant.check()) throw new AssertionError(message.get());
        } else {
            if (!invariant.check())
                logViolation("INVARIANT ERROR", message.get());
        }
    }

    /**
     * 在完成一些修改操作后的后置条件
     *
     * @param invariant 恒量
     * @param message   提示信息
     */
    public static void ensureInvariant(boolean invariant, String message, Object... args) {
        if (isDebugMode()) {
            if (!invariant) throw new AssertionError(String.format(message, args));
        } else {
            if (!invariant)
                logViolation("INVARIANT ERROR", String.format(message, args));
        }
    }

    /**
     * 设置前置条件
     */
    public static void ensurePreConditionLazy(Checker preCondition, ValueSupplier<String> message) {
        if (isDebugMode()) {
            if (!preCondition.check()) throw new AssertionError(message.get());
        } else {
            if (!preCondition.check())
                logViolation("PRE-CONDITION ERROR", message.get());
        }
    }

    /**
     * The message is always passed through String.format, so a literal percent sign in it must be
     * escaped even when no args are given.
     */
    public static void ensurePreCondition(boolean preCondition, String message, Object... args) {
        if (isDebugMode()) {
            if (!preCondition) throw new AssertionError(String.format(message, args));
        } else {
            if (!preCondition)
                logViolation("PRE-CONDITION ERROR", String.format(message, args));
        }
    }

    public static boolean isDebugMode() {
        return ServiceInfoManager.getInstance().isDebug();
    }

    public static void logInfo(String tag, String message) {
        // Writes at error level under the ServiceInfo tag, prefixing the message with the given
        // tag.
        IKLog.error("ServiceInfo", String.format("%s: %s", tag, message));
    }

    public static void logViolation(String tag, String message) {
        // Wraps the message in marker symbols on both sides so violations stand out in the error
        // log.
        IKLog.error("ServiceInfo", String.format("%s: \u2757\u2757\ufe0f\ufe0f\ud83d\udca3\ud83d\udca3  %s  \ud83d\udca3\ud83d\udca3\ufe0f\u2757\u2757", tag, message));
    }

    /**
     * Only logs a warning and never throws, whatever the debug flag.
     */
    public static void warnIf(boolean condition, String message, Object... args) {
        if (condition) {
            IKLog.warn("ServiceInfo", "WARN: " + String.format(message, args));
        }
    }

}
