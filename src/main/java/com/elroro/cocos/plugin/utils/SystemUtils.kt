package com.elroro.cocos.plugin.utils

import android.os.Build

/** What kind of device the app runs on. */
object SystemUtils {
    @JvmStatic
    fun isDeviceXiaomi(): Boolean {
        // Case-insensitive match on Build.MANUFACTURER, so any casing counts.
        return "xiaomi".equals(Build.MANUFACTURER, ignoreCase = true)
    }
}
