/*
 * Extends the memory chunk with an order list that holds the same ids sorted by the timestamp
 * inside each id, earliest first. putRecord appends new ids at the end. merge appends the incoming
 * ids and then re-sorts the whole list. split removes positions from order and the matching
 * entries from the map, so the positions given to split refer to this list.
 */
package app.storage.chunk;

import app.util5.SnowflakeIdParser;
import app.util5.TrackerLog;

import digest.LogRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SortedMemoryStorageChunk extends MemoryStorageChunk {

    public List<String> order;

    public SortedMemoryStorageChunk(String name) {
        super(name);
        // The one-argument super constructor starts with an empty map, so this list starts empty
        // too.
        this.order = new LinkedList<>(this.entries.keySet());
        sortKeys(this.order);
    }

    public SortedMemoryStorageChunk(Map<String, String> entries, String name, MemoryStorageChunk parent, List<String> order) {
        super(entries, name, parent);
        this.order = order;
    }

    // 时间戳越大、排在越后
    public static int compareKeys(String key1, String key2) {
        long t1 = SnowflakeIdParser.getTimestamp(key1);
        long t2 = SnowflakeIdParser.getTimestamp(key2);
        return Long.compare(t1, t2);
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
        super.clear();
        this.order = new ArrayList<>();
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
            this.order.add(key);
        }
        other.clear();
        // 重新排序
        sortKeys(this.order);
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
        this.order.add(id);
        return true;
    }

    @Override
    public synchronized MemoryStorageChunk split(int start, int end) {
        // && binds tighter than ||, so end is rejected only when it is at or past both the map
        // size and the list size.
        if (start < 0 || end >= this.entries.size() && end >= this.order.size() || start > end) {
            throw new IllegalArgumentException(String.format("index 范围错误, length=%s, fromIndex=%s, toIndex=%s", entries.size(), start, end));
        }

        Map<String, String> targetEntries = new HashMap<>();
        List<String> targetOrder = new LinkedList<>();
        // Walking from end down to start keeps lower indices valid while removing, so targetOrder
        // holds the moved ids in reverse; for order [a, b, c], split(0, 1) moves b, then a.
        for (int i = end; i >= start; i--) {
            String key = this.order.remove(i);
            String value = this.entries.remove(key);
            targetOrder.add(key);
            targetEntries.put(key, value);
        }

        MemoryStorageChunk parentChunk = this;
        if (parent instanceof MemoryStorageChunk) {
            parentChunk = (MemoryStorageChunk) parent;
        }
        return new SortedMemoryStorageChunk(targetEntries, this.name, parentChunk, targetOrder);
    }

    public final synchronized void sortKeys(List<String> keys) {
        // Collections.sort is stable, so ids with equal timestamps keep their current relative
        // order.
        Collections.sort(keys, (key1, key2) -> compareKeys(key1, key2));
    }
}
