// Stand-in for the Shuzilm device-id SDK's cn.shuzilm.core.Main (a vendor device-identity service,
// not available here), with only the members the app calls. No server is asked: the query id
// (smid) and the open anonymous id (OAID) are each made once from a random UUID and kept in the
// app's SharedPreferences file "shuzilm_stand_in", so they stay the same for the install. The
// listener is called at once, on the caller's thread. setConfig only records the value.
package cn.shuzilm.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Main {
    private static final String PREFS = "shuzilm_stand_in";
    private static final Map<String, String> config = new HashMap<>();
    private static Context appContext;

    /** Keeps the application context; apiKey is not checked. */
    public static synchronized void init(Context context, String apiKey) {
        appContext = appContext(context);
    }

    /** Records a setting; returns 0, success. */
    public static synchronized int setConfig(String key, String value) {
        config.put(key, value);
        return 0;
    }

    /** Hands the install's smid to listener; channel, message and type are not used. */
    public static void getQueryID(Context context, String channel, String message, int type, Listener listener) {
        String id = stableId(context, "query_id");
        if (listener != null) {
            listener.handler(id);
        }
    }

    /** Hands the install's OAID to listener. */
    public static void getOpenAnmsID(Context context, Listener listener) {
        String id = stableId(context, "open_anms_id");
        if (listener != null) {
            listener.handler(id);
        }
    }

    private static Context appContext(Context context) {
        if (context == null) {
            return null;
        }
        Context app = context.getApplicationContext();
        return app != null ? app : context;
    }

    private static synchronized String stableId(Context context, String key) {
        Context ctx = context != null ? appContext(context) : appContext;
        if (ctx == null) {
            return "";
        }
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(key, null);
        if (id == null || id.isEmpty()) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(key, id).commit();
        }
        return id;
    }
}
