/*
 * Remembers with one boolean in a private SharedPreferences file whether the app has launched
 * since install: isFirstLaunch reads the flag and markLaunched sets it, so a caller checks first
 * and marks afterwards.
 */
package tech.fenmeria.autotrack.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers, in SharedPreferences, whether the app has been launched since it was installed.
 */
public class InstallStateHelper {
    public static final String PREFS = "ik_autotrack_install_state";
    public static final String KEY_LAUNCHED = "launched";

    public final SharedPreferences prefs;

    public InstallStateHelper(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean isFirstLaunch() {
        // A missing key reads as false, so a fresh install or cleared data reports true until
        // markLaunched has run.
        return !prefs.getBoolean(KEY_LAUNCHED, false);
    }

    public void markLaunched() {
        // apply updates the in-memory value at once and writes to disk in the background, so a
        // following isFirstLaunch already returns false.
        prefs.edit().putBoolean(KEY_LAUNCHED, true).apply();
    }
}
