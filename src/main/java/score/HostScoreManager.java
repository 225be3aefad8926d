package score;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.AppEnv;

/**
 * The server's score of each channel type (ChannelConfig.score), kept in the preferences file
 * "Connection_Score" like the connection's other stores, so that it lasts until the next config
 * or clearAll.
 */
public class HostScoreManager {

    public static final HostScoreManager INSTANCE = new HostScoreManager();

    public static HostScoreManager getInstance() {
        return INSTANCE;
    }

    public volatile SharedPreferences prefs;

    /**
     * Double-checked lazy load: the volatile field publishes the prefs made inside the lock, and
     * the local copy saves a second volatile read.
     */
    public final SharedPreferences getPrefs() {
        SharedPreferences p = prefs;
        if (p == null) {
            synchronized (this) {
                if (prefs == null) {
                    prefs = AppEnv.getContext().getSharedPreferences("Connection_Score", Context.MODE_PRIVATE);
                }
                p = prefs;
            }
        }
        return p;
    }

    public void updateScore(String type, int score) {
        // apply saves in the background; reads through these prefs see the new value at once.
        getPrefs().edit().putInt(type, score).apply();
    }

    public void clearAll() {
        getPrefs().edit().clear().apply();
    }
}
