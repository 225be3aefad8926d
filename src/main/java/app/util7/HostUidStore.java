/*
 * Stores the host uid as a long under the key host_uid in private SharedPreferences, which are
 * opened once when the class loads.
 */
package app.util7;

import android.content.Context;
import android.content.SharedPreferences;

import im.core.AppEnvironment;

public class HostUidStore {

    public static SharedPreferences prefs =
        AppEnvironment.getInstance().getContext().getSharedPreferences("", Context.MODE_PRIVATE);

    public static void setHostUid(long uid) {
        prefs.edit().putLong("host_uid", uid).apply();
    }

    public static long getHostUid() {
        // Returns -1 when no uid was stored or after clear.
        return prefs.getLong("host_uid", -1);
    }

    public static void clear() {
        prefs.edit().remove("host_uid").apply();
    }
}
