/*
 * Keeps one process-wide Context in a volatile static so that every thread sees the latest
 * setContext value. getContext and getAppContext both return that same field.
 */
package app.util2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;

public class AppContextHolder {
    @SuppressLint("StaticFieldLeak")
    public static volatile Context context;

    public static void setContext(Context context) {
        AppContextHolder.context = context;
    }

    public static Context getContext() {
        return context;
    }

    public static Context getAppContext() {
        return context;
    }

    /**
     * Copying the field into a local makes the null check and the flag read use the same object;
     * the result is false before any context is set.
     */
    public static boolean isDebugMode() {
        Context c = context;
        return c != null && (c.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
