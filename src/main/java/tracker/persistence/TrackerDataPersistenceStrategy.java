/*
 * Keeps one TrackerDataStorage for each of three priorities (Core, Important, Normal), each
 * created under its own name with the shared context and executor. Lookups go through
 * checkPriority, which throws an Error for a priority that has no storage. Each storage exposes
 * two stores, the active store and the active normal store. getUploadBatch picks one of them
 * through needsFlush, which asks the global tracker's uploader. getBoundaryBatches takes slices of
 * both stores, each under that store's lock.
 */
package tracker.persistence;

import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import app.util5.TrackerLog;

import app.storage.chunk.StorageChunk;
import app.storage.chunk.TrackerDataStorage;

import tech.fenmeria.tracker.model.TrackerPriority;

import app.tracker.IKTracker;

import app.tracker2.CompositeTaskListener;

/**
 * 埋点数据持久化管理
 * 按优先级做了存储隔离
 */
public class TrackerDataPersistenceStrategy {
    /**
     * Fixed after construction: the unmodifiable wrapper makes any later put throw, and only the
     * three priorities are keys.
     */
    public final Map<TrackerPriority, TrackerDataStorage> storages;

    public TrackerDataPersistenceStrategy(Context context, ExecutorService executors) {
        Map<TrackerPriority, TrackerDataStorage> map = new HashMap<>();

        map.put(TrackerPriority.Core,
                TrackerDataStorage.create(String.format("tracker_data_%s", "core"), context, executors));
        map.put(TrackerPriority.Important,
                TrackerDataStorage.create(String.format("tracker_data_%s", "important"), context, executors));
        map.put(TrackerPriority.Normal,
                TrackerDataStorage.create(String.format("tracker_data_%s", "normal"), context, executors));
        storages = Collections.unmodifiableMap(map);
    }

    public final void checkPriority(TrackerPriority priority) {
        if (!storages.keySet().contains(priority)) {
            // Error rather than an exception, so callers that catch Exception do not absorb a
            // missing storage.
            throw new Error(String.format(
                    "TrackerDataPersistenceStrategy: 未实现 %s 级别埋点对应的存储, priority缺失",
                    priority.getLevelString())
            );
        }
        TrackerDataStorage storage = storages.get(priority);
        // Guards against a key mapped to null; the constructor's map never holds one.
        if (null == storage) {
            throw new Error(String.format(
                    "TrackerDataPersistenceStrategy: 未实现 %s 级别埋点对应的存储, 存储对象缺失",
                    priority.getLevelString())
            );
        }
    }

    public TrackerDataStorage getStorage(TrackerPriority priority) {
        checkPriority(priority);
        return storages.get(priority);
    }

    public StorageChunk getUploadBatch(TrackerPriority priority) {
        checkPriority(priority);
        TrackerDataStorage storage = getStorage(priority);
        // Example: with the uploader still running and 250 entries in the normal store, needsFlush
        // is true and the active store is returned instead of the normal one.
        return needsFlush(storage) ? storage.getActiveStore() : storage.getActiveNormalStore();
    }

    public Map<TrackerPriority, TrackerDataStorage> getAllStorages() {
        // Returns a new mutable map, so callers can change it without touching storages; null keys
        // and values are skipped, with a log for the latter.
        Map<TrackerPriority, TrackerDataStorage> map = new HashMap<>();
        for (TrackerPriority priority : storages.keySet()) {
            if (null == priority) {
                continue;
            }
            TrackerDataStorage storage = storages.get(priority);
            if (null == storage) {
                TrackerLog.error(String.format(
                        "TrackerDataPersistenceStrategy: 未找到priority=%s的埋点存储对象",
                        priority.getLevelString())
                );
                continue;
            }
            map.put(priority, storage);
        }
        return map;
    }

    public StorageChunk[] getBoundaryBatches(TrackerPriority priority) {
        checkPriority(priority);
        TrackerDataStorage storage = getStorage(priority);
        StorageChunk normalStore = storage.getActiveNormalStore();
        StorageChunk coreStore = storage.getActiveStore();

        StorageChunk normalBatch, coreBatch;
        synchronized (normalStore.getLock()) {
            // An empty store yields null, so both slots of the returned array must be
            // null-checked.
            normalBatch = normalStore.size() > 0
                    ? normalStore.split(0, Math.max(0, normalStore.size() - 1)) : null;
        }
        synchronized (coreStore.getLock()) {
            int size = coreStore.size();
            // Example: with 500 entries this splits from index 300 to 499, the tail of the core
            // store; with 50 entries, from 0 to 49.
            coreBatch = size > 0
                    ? coreStore.split(Math.max(0, size - 200), size - 1) : null;
        }
        return new StorageChunk[]{normalBatch, coreBatch};
    }

    public final boolean needsFlush(TrackerDataStorage storage) {
        // A missing uploader, or one that has completed, means no flush no matter how large the
        // store is.
        CompositeTaskListener uploader = IKTracker.getInstance().getUploader();
        boolean canFlush = uploader != null && !uploader.isCompleted();
        // Strictly greater than 200: a normal store of 200 entries gives false, and 201 gives
        // true.
        return canFlush && storage.getActiveNormalStore().size() > 200;
    }
}
