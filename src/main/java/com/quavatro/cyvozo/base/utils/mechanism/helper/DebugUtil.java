/*
 * Reads and caches whether the app was built debuggable, from the FLAG_DEBUGGABLE bit of its
 * ApplicationInfo.
 */
package com.quavatro.cyvozo.base.utils.mechanism.helper;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * <p/>
 * 判定构建DEBUG的版本
 */
class DebugUtil {


    private static Boolean mIsDebuggable = null;


    public static boolean isDebuggable(final Context context) {
        // The value is cached only after a non-null context yields application info; until then
        // each call tries again and returns false.
        if (mIsDebuggable == null && context != null) {
            final ApplicationInfo applicationInfo = context.getApplicationInfo();
            if (applicationInfo != null) {
                mIsDebuggable = (0 != (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
            }
        }
        if (mIsDebuggable != null) {
            return mIsDebuggable.booleanValue();
        }
        return false;
    }

}
