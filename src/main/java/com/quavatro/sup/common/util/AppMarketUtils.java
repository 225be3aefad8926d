/*
 * Sends the user to the store page for this app's own package by starting a view intent from the
 * given activity.
 */
package com.quavatro.sup.common.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import app.log2.IKLog;

/** Opens the app's page in an app store. */
public final class AppMarketUtils {
    private AppMarketUtils() {
    }

    public static void gotoMarket(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + activity.getPackageName()));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Without an app that handles the market scheme, the call only logs a warning and the
            // user sees nothing.
            IKLog.warn("AppMarketUtils", "no app store: %s", e.getMessage());
        }
    }
}
