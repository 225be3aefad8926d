/*
 * Process-wide singleton over one SharedPreferences file, SHARE_NAME, that batches writes. The
 * store methods lazily create one shared Editor and queue values into it; nothing reaches the file
 * until apply or commit runs. The edit field is guarded by obj, so puts from several threads join
 * the same pending batch. Reads go straight to SharedPreferences and do not see queued values
 * until they are applied. isCommit reports whether a batch is still pending.
 */
package com.quavatro.sup.mechanism.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.quavatro.cyvozo.base.utils.GlobalContext;

public final class PreferenceHelper {

    private static PreferenceHelper mPH = null;

    /**
     * Multiple threads to respect the singleton pattern operation
     *
     * @return PreferenceHelper single case
     */
    public static PreferenceHelper ins() {
        synchronized (PreferenceHelper.class) {
            if (mPH == null) {
                mPH = new PreferenceHelper();
            }
            return mPH;
        }
    }

    private SharedPreferences.Editor edit = null;
    private static final Object obj = new Object();
    public static final String SHARE_NAME = "duomi_share_preference";

    private PreferenceHelper() {
    }

    /**
     * Like commit(), this reads and clears the editor while holding obj.
     */
    public void apply() {
        synchronized (obj) {
            if (edit != null) {
                edit.apply();
                edit = null;
            }
        }
    }

    public boolean commit() {
        boolean result = false;
        try {
            synchronized (obj) {
                if (edit != null) {
                    result = edit.commit();
                    // The editor is cleared only on success, so after a failed commit the batch
                    // stays pending for a later apply or commit.
                    if (result) edit = null;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    public String getStringShareData(String key, String def) {
        String tmp = getPreference().getString(key, def);

        // A stored empty string is treated like a missing one and replaced by def.
        if (TextUtils.isEmpty(tmp)) {
            return def;
        } else {
            return tmp;
        }
    }

    public boolean storeIntShareData(String key, int v) {
        synchronized (obj) {
            if (edit == null) {
                edit = getPreference().edit();
            }

            edit.putInt(key, v);
        }
        // Always returns true, because the value is only queued here, not written.
        return true;
    }

    public void storeShareStringData(String key, String value) {
        synchronized (obj) {
            if (edit == null) {
                edit = getPreference().edit();
            }
            edit.putString(key, value);
        }
    }

    public boolean getBooleanShareData(String key, boolean defValue) {
        return getPreference().getBoolean(key, defValue);
    }

    public SharedPreferences getPreference() {
        return GlobalContext.getAppContext().getSharedPreferences(SHARE_NAME, Context.MODE_PRIVATE);
    }

    public boolean isCommit() {
        return edit == null;
    }
}
