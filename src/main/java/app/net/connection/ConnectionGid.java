/*
 * Persists one gid string per prefix and room id in a single SharedPreferences file that every
 * ConnectionGid instance shares. A ConnectionGid builds the key prefix-roomId, and the nested
 * GidStore adds its own keyPrefix before it reads or writes, opening the preferences lazily on
 * first use. Writes commit synchronously and are skipped when the value is unchanged. clearAll
 * empties the whole file for all prefixes.
 */
package app.net.connection;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import app.config.AppEnv;

/**
 * Global Identifier
 */
public class ConnectionGid {

    /**
     * 唯一ID存储
     */
    public final static GidStore gidStore = new GidStore("conn_gid", null);

    public final String prefix;

    public ConnectionGid(String prefix) {
        this.prefix = prefix;
    }

    /**
     * Returns null when no gid is stored, because the shared store's default value is null.
     */
    public String getGid(long roomId) {
        String key = buildKey(roomId);
        return gidStore.get(key);
    }

    /**
     * gid must not be null, because equals is called on it. An unchanged gid skips the synchronous
     * commit.
     */
    public void setGid(long roomId, String gid) {
        String key = buildKey(roomId);
        if (!gid.equals(gidStore.get(key))) {
            gidStore.put(key, gid);
        }
    }

    public static void clearAll() {
        gidStore.clear();
    }

    public static ConnectionGid of(String prefix) {
        return new ConnectionGid(prefix);
    }

    /**
     * With prefix live and roomId 42 this gives live-42, which GidStore stores as
     * conn_gid-live-42.
     */
    public final String buildKey(long roomId) {
        return prefix + "-" + roomId;
    }

    public static class GidStore {
        public final String keyPrefix;
        public final String defaultValue;
        public volatile SharedPreferences prefs;

        public GidStore(String keyPrefix, String defaultValue) {
            this.keyPrefix = keyPrefix;
            this.defaultValue = defaultValue;
        }

        @SuppressLint("ApplySharedPref")
        public void clear() {
            ensurePrefs();
            prefs.edit().clear().commit();
        }

        public String get(String key) {
            ensurePrefs();
            return prefs.getString(keyFor(key), defaultValue);
        }

        /**
         * Double-checked locking on a volatile field, so the file is opened once even when several
         * threads make the first call together.
         */
        public final void ensurePrefs() {
            if (prefs == null) {
                synchronized (this) {
                    if (prefs == null) {
                        prefs = AppEnv.getContext().getSharedPreferences("Connection_Gid_Store", 0);
                    }
                }
            }
        }

        @SuppressLint("ApplySharedPref")
        public void put(String key, String value) {
            ensurePrefs();
            prefs.edit().putString(keyFor(key), value).commit();
        }

        public final String keyFor(String key) {
            return keyPrefix + "-" + key;
        }
    }
}
