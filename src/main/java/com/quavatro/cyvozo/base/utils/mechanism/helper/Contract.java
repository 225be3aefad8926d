/*
 * Offers precondition, postcondition and invariant checks that throw AssertionError when they
 * fail, but only while the debug switch read from GlobalContext at class load is on; otherwise
 * every check returns without effect. The message variants build their text with String.format
 * only when the check fails.
 */
package com.quavatro.cyvozo.base.utils.mechanism.helper;

import com.quavatro.cyvozo.base.utils.GlobalContext;

/**
 * 契约设计
 */
public class Contract {

    /**
     * 是否开启契约?
     * <p/>
     * 如果开启了,那么违反契约的地方将会抛出异常
     */
    public static final boolean ENABLE_CONTRACT = GlobalContext.isDebug();

    private Contract() {
    }


    /**
     * 作用在变量上的验证
     *
     * @param state   表达式
     * @param message 错误时的信息
     * @param args    消息时的参数
     */
    public static void require(boolean state, String message, Object... args) {
        // The condition argument is evaluated by the caller before this runs, so any side effects
        // in it happen even when contracts are off.
        if (ENABLE_CONTRACT) {
            if (!state) {
                throw new AssertionError(String.format(message, args));
            }
        }

    }

    public static void require(boolean state) {
        if (ENABLE_CONTRACT) {
            if (!state) {
                throw new AssertionError();
            }
        }

    }


    /**
     * 作用在函数结束后的变量的契约验证
     *
     * @param state   表达式
     * @param message 错误时的信息
     * @param args    消息的格式化参数
     */
    public static void ensure(boolean state, String message, Object... args) {
        if (ENABLE_CONTRACT) {
            if (!state) {
                throw new AssertionError(String.format(message, args));
            }
        }

    }

    public static void ensure(boolean state) {
        if (ENABLE_CONTRACT) {
            if (!state) {
                throw new AssertionError();
            }
        }
    }


    /**
     * 保证对象不为NULL
     */
    public static <T> T ensureNotNull(T obj) {
        // The object is returned unchanged whether or not it is null; a null raises AssertionError
        // only when contracts are enabled.
        Contract.ensure(obj != null);
        return obj;
    }


    public static void invariant(boolean state) {
        if (ENABLE_CONTRACT) {
            if (!state) {
                throw new AssertionError();
            }
        }
    }

    /**
     * 不变验证
     *
     * @param state   表达式
     * @param message 验证错误时的提示信息
     * @param args    格式化消息的参数
     */
    public static void invariant(boolean state, String message, Object... args) {
        if (ENABLE_CONTRACT) {
            if (!state) {
                throw new AssertionError(String.format(message, args));
            }
        }

    }


    /**
     * 所谓的自定义的断言,就是为了传入特定的消息
     *
     * @param statement 自定义的验证语句
     * @param message   验证错误时的信息
     * @param args      消息格式化参数
     */
    public static void warnIf(boolean statement, String message, Object... args) {
        if (ENABLE_CONTRACT) {
            if (statement) {
                String.format(message, args);
            }
        }

    }


}
