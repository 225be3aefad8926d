package com.quavatro.cyvozo.base.utils.compat;

import android.os.Build;

/** The maker's ROM the app runs on. */
public final class Rom {
    /**
     * Read once when the class loads; the maker name is matched case-insensitively.
     */
    public static final boolean IS_OPPO = "oppo".equalsIgnoreCase(Build.MANUFACTURER);

    private Rom() {
    }
}
