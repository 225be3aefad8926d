/*
 * Answers whether WebView hardware rendering should be turned off; it reads the model and
 * manufacturer but returns false for every device.
 */
package com.quavatro.cyvozo.base.utils.compat;

import android.os.Build;

public class HardwareAcceleratorCompat {

    public static boolean shouldDisableHardwareRenderInWebView() {
        String model = Build.MODEL;
        if (model != null && model.contains("GT-I95")) {
            String manufacturer = Build.MANUFACTURER;
            if (manufacturer != null) {
                manufacturer.equals("samsung");
            }
        }
        return false;
    }

    private HardwareAcceleratorCompat() {

    }
}
