/*
 * Keeps a TrackerDataStorage under a byte ceiling read from the tracker config, which defaults to
 * 4 MiB when the config is missing or the value is not positive. trimIfNeeded only compacts when
 * the size is past half the ceiling, and hands off to trimStorage when it is past the ceiling.
 * trimStorage compacts first, then halves the active store twice, then clears it, and finally
 * clears the active normal store. It compacts and re-measures after each step and stops as soon as
 * the size fits.
 */
package tracker.persistence;

import app.util5.TrackerLog;

import app.storage.chunk.StorageChunk;
import app.storage.chunk.TrackerDataStorage;

import app.tracker.IKTracker;
import app.tracker.TrackerConfig;

public class TrackerDataStorageTrimStrategy {

    // 清理一半
    public final void trimHalf(StorageChunk chunk) {
        StorageChunk halfChunk;
        synchronized (chunk.getLock()) {
            int size = chunk.size();
            if (size == 0) {
                return;
            }
            // Example: 9 entries give split(0, 4). The split happens under the chunk's lock so
            // size and range agree, and the clear happens after the lock is released.
            halfChunk = chunk.split(0, size / 2);
        }
        halfChunk.clear();
    }

    public final long getMaxStorageBytes() {
        TrackerConfig config = IKTracker.getInstance().getConfig();
        long maxBytes = config == null ? -1 : config.getMaxCacheBytes();
        // Example: a maxCacheBytes of 0 gives 4194304.
        return maxBytes <= 0 ? 4 * 1024 * 1024 : maxBytes; // 默认 4M
    }

    /**
     * 如果存储大小超过阈值，则清理
     *
     * @param storage MMKV对象
     * @return 是否进行过清理操作
     */
    public boolean trimIfNeeded(TrackerDataStorage storage) {
        long maxBytes = getMaxStorageBytes();
        long actualSize = storage.getActualSize();
        // Example with the 4 MiB default: at 3 MiB only storage.trim() runs and true is returned;
        // at 1 MiB nothing happens and false is returned.
        if (actualSize > maxBytes) { // 超过最大容量，触发清理
            trimStorage(storage);
            return true;
        } else if (actualSize > maxBytes / 2) { // 至少重整一次
            storage.trim();
            return true;
        }
        return false;
    }

    public final void trimStorage(TrackerDataStorage storage) {
        long maxBytes = getMaxStorageBytes();

        // double check
        long actualSize = storage.getActualSize();
        // A size exactly equal to the ceiling does not return here and goes on to compaction.
        if (actualSize < maxBytes) {
            return;
        }

        // MMKV重整内存
        storage.trim();
        actualSize = storage.getActualSize();
        if (actualSize < maxBytes) {
            TrackerLog.warn(String.format(
                    "TrackerDataStorageTrimStrategy: file=%s 已清理MMKV文件的冗余内容",
                    storage.getMmapId())
            );
            return;
        }

        // 清理堆积区埋点
        StorageChunk chunk = storage.getActiveStore();
        // The active store is cut before the normal store is touched, so the normal store is
        // cleared only after the active store is empty.
        trimHalf(chunk);
        storage.trim();
        TrackerLog.warn(String.format(
                "TrackerDataStorageTrimStrategy: file=%s 本次清理了一半的堆积区埋点",
                storage.getMmapId())
        );
        actualSize = storage.getActualSize();
        if (actualSize > maxBytes) {
            trimHalf(chunk);
            storage.trim();
            TrackerLog.warn(String.format(
                    "TrackerDataStorageTrimStrategy: file=%s 再次清理堆积区埋点余下的一半",
                    storage.getMmapId())
            );
            actualSize = storage.getActualSize();
            if (actualSize > maxBytes) {
                chunk.clear();
                storage.trim();
                TrackerLog.warn(String.format(
                        "TrackerDataStorageTrimStrategy: file=%s 堆积区埋点已全部清理",
                        storage.getMmapId())
                );
                actualSize = storage.getActualSize();
                if (actualSize > maxBytes) {
                    // 非堆积区的埋点若也超限,一并清理
                    storage.getActiveNormalStore().clear();
                    storage.trim();
                    TrackerLog.warn(String.format(
                            "TrackerDataStorageTrimStrategy: file=%s 非堆积区的埋点已全部清理",
                            storage.getMmapId())
                    );
                }
            }
        }
    }
}
