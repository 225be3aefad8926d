/*
 * Sorts a root MMKV chunk's key list by the timestamp in each id, earliest first, after loading
 * and after each merge. putRecord still appends without sorting, and chunks from split and
 * createEmptyChunk are plain MmkvStorageChunk instances.
 */
package app.storage.chunk;

import com.tencent.mmkv.MMKV;

import java.util.Collections;

import app.util5.SnowflakeIdParser;

public class SortedMmkvStorageChunk extends MmkvStorageChunk {

    public SortedMmkvStorageChunk(MMKV store, String name) {
        super(store, name);
        sortEntries();
    }

    // 时间戳越大、排在越后
    public static int compareKeys(String key1, String key2) {
        long t1 = SnowflakeIdParser.getTimestamp(key1);
        long t2 = SnowflakeIdParser.getTimestamp(key2);
        return Long.compare(t1, t2);
    }

    @Override
    public synchronized void merge(StorageChunk other) {
        super.merge(other);
        sortEntries();
    }

    public final synchronized void sortEntries() {
        Collections.sort(keys, (key1, key2) -> compareKeys(key1, key2));
    }
}
