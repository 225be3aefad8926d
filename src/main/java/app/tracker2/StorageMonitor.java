/*
 * Periodically inspects every tracker storage known to IKTracker, logging each one's file and
 * queue sizes and asking the tracker's trim strategy to shrink it when needed. start schedules
 * checkStorage once on the given executor, or on a new single-thread executor when none is passed;
 * each run walks the storages by priority, logs, trims, and logs again after a trim.
 */
package app.tracker2;

import androidx.annotation.Nullable;

import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import app.storage.chunk.TrackerDataStorage;
import app.tracker.IKTracker;
import app.util5.TrackerLog;

import tech.fenmeria.tracker.model.TrackerPriority;

import tracker.persistence.TrackerDataPersistenceStrategy;
import tracker.persistence.TrackerDataStorageTrimStrategy;

/**
 * 埋点存储监控器
 * 周期性地检查存储状态
 *
 */
public class StorageMonitor {

    public final ScheduledExecutorService executor;

    /** 是否已启动 */
    public final AtomicBoolean started = new AtomicBoolean(false);

    public StorageMonitor(@Nullable ScheduledExecutorService executor) {
        // A null executor is replaced by a new single-thread one, which then runs every check.
        this.executor = executor != null ? executor : Executors.newSingleThreadScheduledExecutor();
    }

    /** 启动监控，延迟2分钟后每30分钟执行一次 */
    public void start() {
        if (started.compareAndSet(false, true)) {
            // Only the first call schedules: first run after 2 minutes, then every 30 minutes at
            // fixed rate; by ScheduledExecutorService rules, an exception escaping checkStorage
            // stops all later runs.
            executor.scheduleAtFixedRate(this::checkStorage, 2, 30, TimeUnit.MINUTES);
        }
    }

    /** 检测埋点存储是否异常 */
    private void checkStorage() {
        // Checks stop quietly once the executor is shut down.
        if (executor.isShutdown() || executor.isTerminated()) {
            return;
        }
        TrackerDataPersistenceStrategy persistence = IKTracker.getInstance().getStorage();
        if (persistence == null) {
            return;
        }
        Map<TrackerPriority, TrackerDataStorage> mappers = persistence.getAllStorages();
        for (TrackerPriority priority : mappers.keySet()) {
            if (priority == null) {
                continue;
            }
            TrackerDataStorage storage = mappers.get(priority);
            if (storage == null) {
                continue;
            }
            logFileStatus(priority, storage);
            // The trim strategy is looked up for each storage; when it is null the storage is only
            // logged, not trimmed.
            TrackerDataStorageTrimStrategy trimStrategy = IKTracker.getInstance().getTrimStrategy();
            if (trimStrategy == null) {
                continue;
            }
            boolean trimmed = trimStrategy.trimIfNeeded(storage);
            if (trimmed) {
                // 如果在trimIfNeeded中未做裁切操作，这里不会记录日志
                TrackerLog.warn(String.format("StorageMonitor: file=%s 已进行文件裁剪",
                        storage.getMmapId()));
                // A second status line after trimming lets the log compare sizes before and after
                // the trim.
                logFileStatus(priority, storage);
            }
        }
    }

    public final void logFileStatus(TrackerPriority priority, TrackerDataStorage storage) {
        // Logged at warn level; a null priority prints as an empty name, while storage must not be
        // null since its getters are called directly.
        TrackerLog.warn(String.format("StorageMonitor: priority=%s file=%s, "
                        + "actualFileSize=%s, fileSize=%s, memCount=%s, "
                        + "accumulatedCount[待发送]=%s, normalCount[待发送]=%s, totalCount[待发送]=%s",
                priority == null ? "" : priority.name(),
                storage.getMmapId(), storage.getActualSize(),
                storage.getFileSize(), storage.getMemorySize(),
                storage.getActiveStore().size(),
                storage.getActiveNormalStore().size(),
                storage.getTotalSize()));
    }
}
