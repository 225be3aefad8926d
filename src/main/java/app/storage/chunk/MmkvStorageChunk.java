/*
 * Keeps log records in an MMKV store, with the keys list recording which stored ids belong to this
 * chunk and in what order. A root chunk builds that list from every store key that is a valid
 * snowflake id with this chunk's name as prefix. Chunks from createEmptyChunk and split share the
 * same store but own their own key list. putRecord writes the JSON first and tracks the id only if
 * the write succeeded. Moving keys between lists, in split and in a same-store merge, leaves
 * stored values in place, while clear deletes the values of its keys from the store.
 */
package app.storage.chunk;

import android.text.TextUtils;

import com.tencent.mmkv.MMKV;

import app.util5.SnowflakeIdParser;
import app.util5.TrackerLog;

import digest.LogRecord;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

public class MmkvStorageChunk extends StorageChunk {

    public final MMKV store;

    /**
     * Only ids listed here are seen by size, keys, values and split; a stored value whose id is
     * not listed is ignored by this chunk.
     */
    public List<String> keys;

    public MmkvStorageChunk(MMKV store, String name) {
        super(name, null);
        this.store = store;
        this.keys = loadKeys();
    }

    public MmkvStorageChunk(MMKV store, String name, List<String> keys, MmkvStorageChunk parentChunk) {
        super(name, parentChunk);
        this.store = store;
        this.keys = keys;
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
        String[] targets = new String[keys.size()];
        keys.toArray(targets);
        // Deletes the stored values themselves, not only this chunk's list of them.
        this.store.removeValuesForKeys(targets);
        this.keys = new LinkedList<>();
    }

    @Override
    public synchronized int size() {
        return this.keys.size();
    }

    @Override
    public synchronized List<String> keys() {
        ArrayList<String> newKeys = new ArrayList<>(this.keys);
        return newKeys;
    }

    @Override
    public synchronized ArrayList<String> values() {
        ArrayList<String> values = new ArrayList<>();
        for (String key : keys) {
            if (key == null) {
                continue;
            }
            String content = this.store.decodeString(key, null);
            if (content != null) {
                values.add(content);
            }
        }
        return values;
    }

    @Override
    public String get(String key) {
        return this.store.getString(key, null);
    }

    @Override
    public synchronized void merge(StorageChunk other) {
        // Snapshot of the ids already held, used to skip duplicates when appending.
        HashSet<String> keysUtil = new HashSet<>(this.keys);

        // getLock returns the chunk itself, so this holds both chunks' monitors while moving data.
        synchronized (other.getLock()) {
            if (other instanceof MmkvStorageChunk) {
                MmkvStorageChunk otherChunk = (MmkvStorageChunk) other;
                // Same MMKV instance: the values are already in the store, so only the ids move,
                // and the other chunk forgets them without deleting anything.
                if (otherChunk.getMmapId().equals(this.getMmapId())) {
                    for (String key : otherChunk.keys) {
                        if (key == null) {
                            continue;
                        }
                        if (!keysUtil.contains(key)) {
                            this.keys.add(key);
                        }
                    }
                    otherChunk.keys = new LinkedList<>();
                    return;
                }
            }

            // Different store: each value is copied into this store, then the other chunk's clear
            // deletes it from its own store.
            for (String key : other.keys()) {
                if (key == null) {
                    continue;
                }
                String value = other.get(key);
                if (value == null) {
                    continue;
                }
                this.store.putString(key, value);
                if (!keysUtil.contains(key)) {
                    this.keys.add(key);
                }
            }
            other.clear();
        }
    }

    /**
     * 存储一个记录
     *
     * @param content 记录内容(JSON格式)
     * @return 存储成功, 返回 true, 否则 false
     */
    public synchronized boolean putRecord(String content) {
        String id = this.keyPattern.nextId();
        // On a failed write the id is not added, so the record never becomes visible to this
        // chunk.
        boolean success = this.store.encode(id, content);
        if (!success) {
            return false;
        }
        this.keys.add(id);
        return true;
    }

    public final LinkedList<String> loadKeys() {
        LinkedList<String> result = new LinkedList<>();

        String[] keys = this.store.allKeys();
        if (keys == null) {
            return result;
        }

        for (String key : keys) {
            // 校验是否时该类的存储结构Key
            if (!TextUtils.isEmpty(key) && SnowflakeIdParser.isValid(key)) {
                String keyName = SnowflakeIdParser.getPrefix(key);
                if (this.name.equals(keyName)) {
                    result.add(key);
                }
            }
        }
        return result;
    }

    @Override
    public MmkvStorageChunk createEmptyChunk() {
        MmkvStorageChunk parentChunk = this;
        if (this.parent instanceof MmkvStorageChunk) {
            parentChunk = (MmkvStorageChunk) this.parent;
        }
        return new MmkvStorageChunk(this.store, this.name, new LinkedList<String>(), parentChunk);
    }

    @Override
    public synchronized MmkvStorageChunk split(int start, int end) {
        // A bad range is logged, not thrown; if start > end the loop below does nothing and the
        // new chunk is empty.
        if (start < 0 || end >= this.keys.size() || start > end) {
            TrackerLog.error(String.format("StorageChunk: index 范围错误, length=%s, fromIndex=%s, toIndex=%s", this.keys.size(), start, end));
        }

        LinkedList<String> sub = new LinkedList<>();
        // Removing from the highest index down keeps the lower indices valid, and the new list
        // comes out reversed. For keys [a, b, c, d], split(1, 2) gives [c, b] and leaves [a, d].
        for (int i = end; i >= start; i--) {
            String key = this.keys.remove(i);
            if (key == null) {
                continue;
            }
            sub.add(key);
        }

        MmkvStorageChunk parentChunk = this;
        if (this.parent instanceof MmkvStorageChunk) {
            parentChunk = (MmkvStorageChunk) this.parent;
        }
        return new MmkvStorageChunk(this.store, this.name, sub, parentChunk);
    }

    public String getMmapId() {
        return this.store.mmapID();
    }
}
