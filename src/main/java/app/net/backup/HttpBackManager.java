/*
 * Keeps a list of backup endpoint URIs in SharedPreferences as one comma-joined string, and picks
 * one at random for each request. A process-wide cache in UriStore avoids rereading the file, and
 * every write or clear updates that cache.
 */
package app.net.backup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import app.util.Log2;
import app.config.AppEnv;

import java.util.Arrays;
import java.util.Random;

/**
 * 使用 SharedPreferences 存储单次接口的备份地址，地址格式为逗号分隔字符串
 */
public class HttpBackManager {
    /**
     * Built when the class first loads, so AppEnv.getContext() must already return a usable
     * context at that point.
     */
    public static final UriStore store = new UriStore(AppEnv.getContext(), "httpBack", "single_backup_uri");
    public static final Random random = new Random();

    /**
     * 随机获取一个备份地址
     */
    public static String pickBackupUri() {
        String[] uris = store.getUris();
        // A null or empty result means that nothing is stored, and callers treat null as "retry
        // later".
        if (uris == null || uris.length < 1) {
            return null;
        }

        // The index is uniform over 0 to length-1; with three stored URIs, each is chosen about a
        // third of the time.
        int index = random.nextInt(uris.length);
        String app = uris[index];
        Log2.debug("HttpBackManager", "HttpBackManager get -> " + app);
        return app;
    }

    /**
     * 有效备份地址更新，此处仅做保存，不改变当前使用情况
     */
    public static void setBackupUris(String[] uris) {
        if (uris == null || uris.length < 1) {
            return;
        }

        Log2.debug("HttpBackManager", "HttpBackManager set -> " + Arrays.toString(uris));
        store.saveUris(uris);
    }

    public static void clearBackupUris() {
        store.clear6();
    }

    /** 使用同一个 SharedPreferences 文件中存储 */
    public static class UriStore {
        public final SharedPreferences prefs;
        public final String key;
        public volatile String[] cachedUris;

        public UriStore(Context context, String name, String key) {
            this.prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
            this.key = key;
        }

        @SuppressLint("ApplySharedPref")
        public void clear6() {
            // Clears the whole preferences file, not just this key, and commits synchronously
            // before the cache is dropped, so the next read finds nothing.
            prefs.edit().clear().commit();
            synchronized (this) {
                cachedUris = null;
            }
        }

        /** 多次获取都从本地文件读取会导致程序卡顿，这里使用内存缓存，限于进程生命期 */
        public String[] getUris() {
            // The cached array itself is returned, so every caller shares one instance; the file
            // is read outside the lock only while no cache exists.
            synchronized (this) {
                if (cachedUris != null) {
                    return cachedUris;
                }
            }

            String value = prefs.getString(key, null);
            if (TextUtils.isEmpty(value)) {
                return null;
            }

            // The stored string ends with a comma, and split drops the trailing empty entry, e.g.
            // "a,b," gives [a, b].
            String[] result = value.split(",");
            synchronized (this) {
                cachedUris = result;
            }
            return result;
        }

        public void saveUris(String[] uris) {
            // 无空地址
            StringBuilder sbuilder = new StringBuilder();
            // Empty entries are skipped, e.g. [a, "", b] is stored as "a,b,".
            for (String uri : uris) {
                if (!TextUtils.isEmpty(uri)) {
                    sbuilder.append(uri).append(",");
                }
            }

            // 空地址不予存储
            String addrs = sbuilder.toString();
            if (TextUtils.isEmpty(addrs)) {
                return;
            }

            // 无需重复写入
            if (prefs.getString(key, "").equals(addrs)) {
                return;
            }

            // apply writes in the background, so the cache is set directly from the new string
            // rather than read back.
            prefs.edit().putString(key, addrs).apply();
            synchronized (this) {
                cachedUris = addrs.split(",");
            }
        }
    }
}
