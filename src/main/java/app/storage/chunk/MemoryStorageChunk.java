/*
 * Keeps log records in a HashMap from generated ids to JSON strings, all under one chunk name.
 * save turns each non-null record into JSON and stores it through putRecord under the next id from
 * the name's generator. merge pulls another chunk's entries in and then clears that chunk, and
 * split moves a range of entries into a new chunk. New chunks from split and createEmptyChunk take
 * this chunk's parent when that is a memory chunk, and this chunk otherwise, so they all point at
 * the root chunk.
 */
package app.storage.chunk;

import android.text.TextUtils;

import app.util5.SnowflakeIdParser;
import app.util5.TrackerLog;

import digest.LogRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MemoryStorageChunk extends StorageChunk {

    /**
     * clear replaces this map rather than emptying it, so a reference to the old map keeps the old
     * entries.
     */
    public Map<String, String> entries = new HashMap<>();

    public MemoryStorageChunk(String name) {
        super(name, null);
    }

    public MemoryStorageChunk(Map<String, String> entries, String name, MemoryStorageChunk parent) {
        super(name, parent);
        // Only keys that are valid snowflake ids, have a prefix equal to name and map to a
        // non-null value survive; an empty input map is kept as is.
        this.entries = filterByName(name, entries);
    }

    @Override
    public synchronized void save(LogRecord[] logs) {
        for (LogRecord log : logs) {
            if (log != null) {
                String content = log.toJson();
                boolean success = putRecord(content);
                if (!success) {
                    TrackerLog.verbose("因存储失败导致一个埋点可能出现丢失: content=" + content);
                }
            }
        }
    }

    @Override
    public synchronized void clear() {
        this.entries = new HashMap<>();
    }

    @Override
    public synchronized int size() {
        return entries.size();
    }

    @Override
    public List<String> keys() {
        return new ArrayList<>(entries.keySet());
    }

    @Override
    public synchronized ArrayList<String> values() {
        return new ArrayList<>(entries.values());
    }

    @Override
    public String get(String key) {
        return entries.get(key);
    }

    @Override
    public synchronized void merge(StorageChunk other) {
        for (String key : other.keys()) {
            if (key == null) {
                continue;
            }
            String value = other.get(key);
            if (value == null) {
                continue;
            }
            this.entries.put(key, value);
        }
        // Clearing the source after copying leaves each record in one chunk; incoming keys
        // overwrite equal keys already held here.
        other.clear();
    }

    /**
     * 存储一个记录
     *
     * @param content 记录内容(JSON格式)
     * @return 存储成功, 返回 true, 否则 false
     */
    public synchronized boolean putRecord(String content) {
        String id = this.keyPattern.nextId();
        this.entries.put(id, content);
        // A map put does not fail, so this always reports success and save never logs a loss for
        // this class.
        return true;
    }

    public final Map<String, String> filterByName(String name, Map<String, String> data) {
        if (data.isEmpty()) {
            return data;
        }

        Map<String, String> result = new HashMap<>();
        for (String key : data.keySet()) {
            // 校验是否为该搜索区间内的key
            if (!TextUtils.isEmpty(key) && SnowflakeIdParser.isValid(key) && name.equals(SnowflakeIdParser.getPrefix(key))) {
                String value = data.get(key);
                if (value == null) {
                    continue;
                }
                result.put(key, value);
            }
        }
        return result;
    }

    @Override
    public MemoryStorageChunk createEmptyChunk() {
        MemoryStorageChunk parentChunk = this;
        if (parent instanceof MemoryStorageChunk) {
            parentChunk = (MemoryStorageChunk) parent;
        }
        return new MemoryStorageChunk(new HashMap<String, String>(), this.name, parentChunk);
    }

    @Override
    public synchronized MemoryStorageChunk split(int start, int end) {
        // start and end are inclusive positions in the map's iteration order; for size 5, split(1,
        // 4) is allowed and split(1, 5) throws.
        if (start < 0 || end >= entries.size() || start > end) {
            throw new IllegalArgumentException(String.format("index 范围错误, length=%s, fromIndex=%s, toIndex=%s", entries.size(), start, end));
        }

        Map<String, String> sub = new HashMap<>();
        int index = 0;
        Iterator<String> iterator = entries.keySet().iterator();
        // Positions count only non-null keys. The first start keys are skipped, then each key up
        // to end is removed from this map, and it is copied only if its value is non-empty. For
        // size 5 and split(1, 2), one key is skipped and two move, leaving three.
        while (iterator.hasNext() && index <= end) {
            String key = iterator.next();
            if (key == null) {
                iterator.remove();
                continue;
            }
            if (index < start) {
                index += 1;
                continue;
            }

            String value = entries.get(key);
            if (!TextUtils.isEmpty(value)) {
                sub.put(key, value);
            }
            iterator.remove();
            index += 1;
        }

        MemoryStorageChunk parentChunk = this;
        if (parent instanceof MemoryStorageChunk) {
            parentChunk = (MemoryStorageChunk) parent;
        }
        return new MemoryStorageChunk(sub, this.name, parentChunk);
    }
}
