/*
 * Keeps a set of strings in an MMKV file named after the store name and the current process name.
 * Each entry's value records its write time in milliseconds and its lifetime in seconds.
 * ensureOpen opens the file lazily under a double check. The first open also submits a sweep to
 * the scheduler, which deletes expired or unparsable entries and schedules removal of the live
 * ones. putWithExpiry writes an entry and schedules its own removal, so entries leave through
 * scheduled removeKey calls; contains only checks that the key is present.
 */
package app.store;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.tencent.mmkv.MMKV;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.util5.MmkvInitializer;
import app.util5.ProcessUtils;

/**
 * 带超时时效性的存储
 */
public class TimedSetStore implements ExpiringCache<String> {

    /**
     * Volatile so that the unlocked null check in ensureOpen sees a store published by another
     * thread.
     */
    public volatile MMKV store;
    public final Context context;
    public final ScheduledExecutorService scheduler;
    // 持久化存储名称
    public final String name;
    /**
     * Static, so it is shared by every instance: the first instance to open fills it from its own
     * context, and later instances reuse it.
     */
    public static String processSuffix = null;

    public TimedSetStore(Context context, ScheduledExecutorService scheduler, String name) {
        // Falls back to the given context when getApplicationContext returns null.
        Context ctx = context.getApplicationContext();
        this.context = ctx != null ? ctx : context;
        this.scheduler = scheduler;
        this.name = name;
    }

    @Override
    public boolean contains(String value) {
        // Returns false if the store is still null after ensureOpen. An entry past its TTL still
        // counts as present until its scheduled removal runs.
        this.ensureOpen();
        if(this.store != null)
            return this.store.contains(value);
        return false;
    }

    @Override
    public void putWithExpiry(String value, long timeout, TimeUnit timeUnit) {
        this.ensureOpen();
        if(this.store != null) {
            ExpiringEntry entry = new ExpiringEntry(value, timeout, timeUnit);
            // The cached string itself is the key. For example, putWithExpiry("a", 2, MINUTES)
            // stores "<now ms>:120" under "a" and schedules removal in 120 seconds.
            // TimeUnit.toSeconds truncates, so 500 ms becomes 0 and the removal runs at once.
            this.store.encode(entry.key, entry.serialize());
            this.scheduleRemoval(entry.key, entry.unit.toSeconds(entry.ttl));
        }
    }

    @SuppressLint("RestrictedApi")
    public void ensureOpen() {
        if(this.store != null) {
            return;
        }

        // The flag records whether this call did the opening, so the sweep is submitted outside
        // the lock and only once per opened store.
        boolean init = false;
        // double check 重新获取
        synchronized (this) {
            if(this.store == null) {

                String suffix = processSuffix;
                if (suffix == null) {
                    suffix = ProcessUtils.getProcessName(context);
                    processSuffix = suffix;
                }

                // 全局初始化MMKV状态
                MmkvInitializer.initMmkv(context);

                this.store = MMKV.mmkvWithID("lb-comm-aged-store-" + name + "-" + suffix, 1);
                init = true;
            }
        }

        if (init) {
            // The sweep runs later on the scheduler thread, so entries that expired before this
            // open can still be seen until it finishes.
            this.scheduler.submit(()->{
                purgeAll();
            });
        }
    }



    @Override
    public void clear() {

        this.ensureOpen();
        if(this.store != null) {
            // Removal tasks that were already scheduled still run later; removeKey then finds
            // nothing and does nothing.
            this.store.clearAll();
        }
    }

    public void removeKey(String key) {
        this.ensureOpen();
        // The contains check skips the removal call when the key is already gone, for example
        // after clear or an earlier task.
        if(this.store != null && this.store.contains(key)) {
            this.store.removeValueForKey(key);
        }
    }

    /*-------------------------------store2cache(定时清理缓存)-----------------------------*/

    private void purgeAll() {
        purgeExpired(store);
    }

    // 过期移除
    public final void purgeExpired(MMKV store) {
        // A store with no keys has nothing to sweep or schedule.
        final String[] keys = store.allKeys();
        if (null == keys || keys.length <= 0) {
            return;
        }

        final long currTimestamp = System.currentTimeMillis();
        for (String key : keys) {
            if (key == null) {
                continue;
            }

            // 获取value
            final String rawValue = store.decodeString(key);
            // An empty or missing value cannot hold a timestamp, so the key is dropped.
            if (TextUtils.isEmpty(rawValue)) {
                // Remove the entry if there is no value
                store.removeValueForKey(key);
                continue;
            }

            // 解析value
            ExpiringEntry entry = ExpiringEntry.parse(key, rawValue);
            if(null == entry) {
                // Remove the entry if we couldn't parse the value
                store.removeValueForKey(key);
                continue;
            }

            final long valueTimestamp = entry.timestamp;
            final long valueTtl = entry.ttl;
            // Timestamp is in milliseconds and TTL in seconds. For example, timestamp 10000 and
            // TTL 30 give expiry 40000; at now 25500, the remaining 14500 ms rounds up to
            // (14500+999)/1000 = 15 seconds.
            final long valueExpiry = valueTimestamp + (valueTtl * 1000);
            if (currTimestamp < valueTimestamp) {
                // Something's wrong with the stored timestamp.
                // The expiry can't be calculated reliably now. Schedule removal after the full TTL
                scheduleRemoval(key, valueTtl);
            } else if (currTimestamp < valueExpiry) {
                // Timestamp is fine and it hasn't expired yet. Schedule removal (remaining millis rounded up to seconds)
                scheduleRemoval(key, (valueExpiry - currTimestamp + 999) / 1000);
            } else {
                // TTL has expired. Remove the entry now
                removeKey(key);
            }
        }
    }

    /**
     * Each call schedules a separate one-shot task on the shared scheduler, and nothing here
     * cancels it.
     */
    public final void scheduleRemoval(final String key, long delaySeconds) {
        scheduler.schedule(()->{
            removeKeyTask(key);
        }, delaySeconds, TimeUnit.SECONDS);
    }
    private void removeKeyTask(String rawKey) {
        removeKey(rawKey);
    }

    /*--------------------------------store2item----------------------------------*/
    public static class ExpiringEntry {

        public final String key;
        public final long ttl;
        public final TimeUnit unit;

        /**
         * Not final because it is set either by serialize at write time or by parse from the
         * stored text.
         */
        public long timestamp;

        public ExpiringEntry(String key, long ttl, TimeUnit timeUnit) {
            this.key = key;
            this.ttl = ttl;
            this.unit = timeUnit;
        }

        // timestamp:ttlSeconds
        public static ExpiringEntry parse(String key, String value) {
            // The text must split into exactly two parts. "5000:60" parses as timestamp 5000 and
            // 60 seconds. "5000:" splits into one part because trailing empty strings are dropped,
            // so it returns null, as does "5000:60:1".
            String[] valueParts = value.split(":");
            if (valueParts.length != 2) {
                return null;
            }

            try {
                long timestamp = Long.parseLong(valueParts[0]);
                long ttlSeconds = Long.parseLong(valueParts[1]);

                // Parsed entries always use SECONDS, so unit.toSeconds(ttl) returns the stored
                // number unchanged.
                ExpiringEntry entry = new ExpiringEntry(key, ttlSeconds, TimeUnit.SECONDS);
                entry.timestamp = timestamp;
                return entry;
            } catch (NumberFormatException ex) {
                return null;
            }
        }

        public final String serialize() {
            // Each call overwrites timestamp with the current time. The entry's expiry therefore
            // counts from when it was serialized, not when it was constructed.
            this.timestamp = System.currentTimeMillis();
            long ttlSeconds = unit.toSeconds(ttl);
            return timestamp + ":" + ttlSeconds;
        }
    }
}
