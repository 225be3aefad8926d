/*
 * Vibrates the device through the system Vibrator service, for one second or for a caller-given
 * number of milliseconds, and does nothing when the service is unavailable.
 */
package com.quavatro.cyvozo.base.utils.common.util;

import android.content.Context;
import android.os.Vibrator;

public class VibratorUtils {

    public static void viberate(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(1000);
        }
    }

    public static void viberate(Context context, long foreverTime) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(foreverTime);
        }
    }

    private VibratorUtils() {

    }
}
