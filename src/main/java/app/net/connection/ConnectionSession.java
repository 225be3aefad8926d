/*
 * Keeps one int session value in the Connection_Session preferences file, exposed through static
 * getters and setters. A zero session is never written, and the stored value is replaced only when
 * it changes.
 */
package app.net.connection;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import app.config.AppEnv;

public class ConnectionSession {

    /**
     * 链接Session存储
     */
    public final static SessionStore sessionStore = new SessionStore(AppEnv.getContext(), "session", 0);

    public static void setSession(int session) {
        // Zero equals the store default and is ignored, so only clearSession returns the value to
        // 0.
        if (session != 0) {
            SessionStore store = sessionStore;
            if (store.getValue() != session) {
                // apply writes asynchronously, unlike the commit in clear, yet getSession sees the
                // new value at once from the in-memory preferences.
                store.setValue(session);
            }
        }
    }


    public static void clearSession() {
        sessionStore.clear();
    }

    public static int getSession() {
        return sessionStore.getValue();
    }

    public static class SessionStore {
        public final SharedPreferences prefs;
        public final String key;
        public final int defaultValue;

        public SessionStore(Context context, String key, int defaultValue) {
            this.prefs = context.getSharedPreferences("Connection_Session", 0);
            this.key = key;
            this.defaultValue = defaultValue;
        }

        @SuppressLint("ApplySharedPref")
        public void clear() {
            // Clears every key in the Connection_Session file, not only this store's key.
            prefs.edit().clear().commit();
        }

        public int getValue() {
            return prefs.getInt(key, defaultValue);
        }

        public void setValue(int value) {
            prefs.edit().putInt(key, value).apply();
        }
    }
}
