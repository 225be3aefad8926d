/*
 * Wraps sendBroadcast and startService so exceptions can be suppressed: broadcasts go through the
 * application context from GlobalContext, and services go through the caller's context. Each
 * wrapper first drops exceptions matched by shouldSwallow, then rethrows only when
 * swallowException is false; the short overloads pass true.
 */
package com.quavatro.cyvozo.base.utils.compat;

import android.content.Context;
import android.content.Intent;

import com.quavatro.cyvozo.base.utils.GlobalContext;

public class ContextCompat {

    public static void sendBroadcast(Intent intent, String receiverPermission, boolean swallowException) {
        try {
            GlobalContext.getAppContext().sendBroadcast(intent, receiverPermission);
        } catch (Exception e) {
            // Checked before swallowException, so a matched SecurityException is dropped even when
            // the caller asked for a rethrow.
            if (shouldSwallow(e)) {
                return;
            }
            if (!swallowException) {
                // Rethrowing a plain Exception compiles because the try body throws only unchecked
                // exceptions, so e is rethrown unchanged.
                throw e;
            }
        }
    }

    public static void startService(Context context, Intent intent) {
        startService(context, intent, true);
    }

    public static void startService(Context context, Intent intent, boolean swallowException) {
        try {
            context.startService(intent);
        } catch (Exception e) {
            if (shouldSwallow(e)) {
                return;
            }
            if (!swallowException) {
                throw e;
            }
        }
    }

    public static void sendBroadcast(Intent intent, boolean swallowException) {
        try {
            GlobalContext.getAppContext().sendBroadcast(intent);
        } catch (Exception e) {
            if (shouldSwallow(e)) {
                return;
            }
            if (!swallowException) {
                throw e;
            }
        }
    }

    public static void sendBroadcast(Intent intent) {
        sendBroadcast(intent, true);
    }

    // OPPO 上的 SecurityException 直接忽略,用来防止crash
    private static boolean shouldSwallow(Exception e) {
        return Rom.IS_OPPO && e instanceof SecurityException;
    }

    private ContextCompat() {

    }
}
