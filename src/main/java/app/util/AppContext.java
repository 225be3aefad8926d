/*
 * Keeps the first Application passed to init; later calls leave it unchanged. isNetworkAvailable
 * returns the caller's default only when no application is set or no ConnectivityManager is
 * available. If there is no active network it returns false.
 */
package app.util;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 应用Context
 */
public class AppContext {

    public static Application application;

    public static void init(Application app) {
        if (application != null) {
            return;
        }
        application = app;
    }




    public static boolean isNetworkAvailable(boolean defValue) {
        if (application == null) {
            return defValue;
        }
        ConnectivityManager cm = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return defValue;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

}
