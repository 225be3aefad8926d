/*
 * Keeps the Application in one volatile static field, so a value set on one thread is seen by
 * every other thread. Every accessor except isDebug reads through that field without a null check,
 * so calling one before setApplication throws a NullPointerException.
 */
package com.quavatro.cyvozo.base.utils;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * The process's Application, set first thing at start-up, for code that has no Context of its
 * own.
 */
public final class GlobalContext {
    @SuppressLint("StaticFieldLeak")
    private static volatile Application application;

    private GlobalContext() {
    }

    public static void setApplication(Application app) {
        application = app;
    }

    public static Application getApplication() {
        return application;
    }

    /**
     * Returns the same object as getApplication, typed as a Context.
     */
    public static Context getAppContext() {
        return application;
    }

    public static ApplicationInfo getApplicationInfo() {
        return application.getApplicationInfo();
    }

    public static ContentResolver getContentResolver() {
        return application.getContentResolver();
    }

    public static PackageManager getPackageManager() {
        return application.getPackageManager();
    }

    public static String getPackageName() {
        return application.getPackageName();
    }

    public static String getString(int resId) {
        return application.getString(resId);
    }

    /**
     * The only accessor that tolerates an unset application: it answers false until setApplication
     * has run.
     */
    public static boolean isDebug() {
        return application != null
                && (application.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
