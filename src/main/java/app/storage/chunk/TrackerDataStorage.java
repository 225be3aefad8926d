/*
 * Keeps tracking data in in-memory chunks from construction on, then moves to MMKV-backed chunks
 * once an MMKV file opens on the given executor. The constructor submits loadMmkv; if free space
 * is at least 30 MB and openMmkv succeeds, switchToExternal builds the MMKV chunks and merges the
 * memory chunks into them. Callers reach the current chunks through getActiveStore and
 * getActiveNormalStore, which return the memory chunks until that switch. Queries on the MMKV file
 * read the future only after it is done, so they report zero, an empty id or do nothing until
 * loading ends.
 */
package app.storage.chunk;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.mmkv.MMKV;

import java.io.File;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import app.util5.ProcessUtils;
import app.util5.StorageUtils2;
import app.util5.TrackerLog;

/**
 * 数据埋点文件存储
 */
public class TrackerDataStorage {
    public final String fileName;
    public final SortedMemoryStorageChunk accumulationMemory;
    public final MemoryStorageChunk normalMemory;
    /**
     * Null until switchToExternal runs; set inside a block locked on this instance, the same
     * monitor the synchronized getters use.
     */
    public SortedMmkvStorageChunk accumulationExternal;
    public MmkvStorageChunk normalExternal;

    /**
     * 用Future异步加载mmkv
     *
     * @see #getMMKV
     */
    public final Future<MMKV> mmkvFuture;

    public TrackerDataStorage(String fileName, String mmkvPath, Context context,
                              ExecutorService executorService) {
        this.fileName = fileName;
        this.accumulationMemory = new SortedMemoryStorageChunk("Accumulation");
        this.normalMemory = new MemoryStorageChunk("Normal");
        TrackerLog.warn(String.format("TrackerDataStorage: 埋点存储文件%s, 即将进行异步加载, path=%s",
                fileName, mmkvPath));
        // The future ends with null when space is low or the open fails, and then getMMKV returns
        // null from then on while the memory chunks stay active.
        this.mmkvFuture = executorService.submit(() -> loadMmkv(mmkvPath, context, fileName));
    }

    public static TrackerDataStorage create(String fileName, Context context,
                                            ExecutorService executorService) {
        String processName = ProcessUtils.getProcessName(context);
        String dataLocation = context.getFilesDir().getAbsolutePath();
        String mmkvPath;
        // An empty process name gives the shared directory; otherwise each process gets its own
        // subdirectory, for example files/tracker_data_storage/<processName>, so processes do not
        // share one file.
        if (TextUtils.isEmpty(processName)) {
            mmkvPath = dataLocation + File.separator + "tracker_data_storage";
        } else {
            mmkvPath = dataLocation + File.separator + "tracker_data_storage" +
                    File.separator + processName;
        }
        return new TrackerDataStorage(fileName, mmkvPath, context, executorService);
    }

    private MMKV loadMmkv(String storePath, Context context, String originFileName) throws Exception {
        long availableSpace = StorageUtils2.getAvailableSpace(storePath, context);
        // 31457280 is 30 * 1048576 bytes; with 20971520 bytes free the log shows 20MB and null is
        // returned.
        if (availableSpace < 31457280L) {// 可用存储空间小于30M
            TrackerLog.warn(String.format(
                    "TrackerDataStorage: 检测到可用存储空间 %sMB <= %sMB, 将使用内存存储埋点数据, " +
                            "originFileName=%s, path=%s",
                    availableSpace / 1048576L,
                    30L,
                    originFileName, storePath));
            return null;
        }
        MMKV mmkv = openMmkv(originFileName, storePath);
        if (mmkv != null) {
            switchToExternal(mmkv);
        } else {
            TrackerLog.warn(String.format("TrackerDataStorage: MMKV加载失败, 将使用内存存储埋点数据, originFileName=%s",
                    originFileName));
        }
        return mmkv;
    }

    public final void switchToExternal(MMKV mmkv) {
        // The unlocked check skips the lock once both chunks exist; the recheck under the lock
        // makes concurrent calls configure the chunks only once.
        if (accumulationExternal != null && normalExternal != null) return;
        synchronized (TrackerDataStorage.this) {
            if (accumulationExternal != null && normalExternal != null) return;
            TrackerLog.warn(String.format("TrackerDataStorage: 埋点存储文件%s, mmapID=%s " +
                            "正在配置外存存储区",
                    fileName, mmkv.mmapID()));
            this.accumulationExternal = new SortedMmkvStorageChunk(mmkv, "Accumulation");
            // Both chunks are assigned and merged inside one lock held on this instance, so the
            // synchronized getters wait until the switch is complete rather than seeing one
            // external chunk and one memory chunk.
            this.accumulationExternal.merge(accumulationMemory);
            this.normalExternal = new MmkvStorageChunk(mmkv, "Normal");
            this.normalExternal.merge(normalMemory);
            TrackerLog.warn(String.format("TrackerDataStorage: 埋点存储文件%s, mmapID=%s 已切换到外存存储区",
                    fileName, mmkv.mmapID()));
        }
    }

    /**
     * 累积元素存储区为动态切换区，在外存就绪前使用内存区，就绪后就换成外存区
     * 转换前经过内存存储的累积数据会自动进行转移
     *
     * @return 返回累积元素存储区，可能是内存区也可能是外存区
     */
    public synchronized StorageChunk getActiveStore() {
        return accumulationExternal != null ? accumulationExternal : accumulationMemory;
    }

    /**
     * 普通元素存储区为动态切换区，在外存就绪前使用内存区，就绪后就换成外存区
     *
     * @return 返回普通元素存储区，可能是内存区也可能是外存区
     */
    public synchronized StorageChunk getActiveNormalStore() {
        return normalExternal != null ? normalExternal : normalMemory;
    }

    /**
     * 仅外存存储区用作持久化存储
     *
     * @return 返回外存存储区的大小
     */
    public synchronized long getStoreSize() {
        // Only the external chunks count here, so this is 0 before the switch; the memory chunks
        // are summed separately in getMemorySize.
        long size = 0;
        if (normalExternal != null) {
            size += normalExternal.size();
        }
        if (accumulationExternal != null) {
            size += accumulationExternal.size();
        }
        return size;
    }

    public synchronized long getMemorySize() {
        return (long) accumulationMemory.size() + normalMemory.size();
    }

    public synchronized long getTotalSize() {
        return getStoreSize() + getMemorySize();
    }

    public synchronized long getActualSize() {
        MMKV mmkv = getMMKV();
        // 0 both while loading is still running and when loading produced no MMKV.
        if (mmkv == null) return 0L;
        return mmkv.actualSize();
    }

    public synchronized long getFileSize() {
        MMKV mmkv = getMMKV();
        if (mmkv == null) return 0L;
        return mmkv.totalSize();
    }

    public String getMmapId() {
        MMKV mmkv = getMMKV();
        // An empty string means no MMKV is available; "memory store" is used only when MMKV exists
        // but reports a null id.
        if (mmkv == null) return "";
        String mmapId = mmkv.mmapID();
        return mmapId != null ? mmapId : "memory store";
    }

    public final MMKV getMMKV() {
        // Checking isDone first means get never waits for an unfinished load, so the 20 ms timeout
        // rarely applies; an exception thrown inside loadMmkv arrives here as ExecutionException
        // and gives null.
        if (mmkvFuture == null || !mmkvFuture.isDone()) return null;
        try {
            return mmkvFuture.get(20L, TimeUnit.MILLISECONDS);
        } catch (ExecutionException | InterruptedException e) {
            TrackerLog.warn("TrackerDataStorage: getMMKV failed, e=" + e);
        } catch (TimeoutException e) {
            TrackerLog.warn("TrackerDataStorage: getMMKV timeout, mmkv未完成加载, e=" + e);
        }
        return null;
    }

    /**
     * 对文件占用空间进行整理浓缩
     */
    public void trim() {
        MMKV mmkv = getMMKV();
        // Does nothing until the MMKV file has loaded.
        if (mmkv != null) mmkv.trim();
    }

    public final MMKV openMmkv(String originFileName, String mmkvPath) {
        try {
            TrackerLog.warn(String.format("TrackerDataStorage: 埋点存储文件%s, 加载中, path=%s",
                    originFileName, mmkvPath));
            MMKV mmkv = MMKV.mmkvWithID(originFileName, 2, null, mmkvPath);
            TrackerLog.warn(String.format("TrackerDataStorage: 埋点存储文件%s, 加载完成, " +
                            "actualSize=%s, fileSize=%s, mmkvID=%s",
                    originFileName, mmkv.actualSize(), mmkv.totalSize(), mmkv.mmapID()));
            return mmkv;
        } catch (Throwable t) {
            TrackerLog.warn(String.format("TrackerDataStorage: 埋点存储文件%s, 加载失败, " +
                    "path=%s, throwable=%s", originFileName, mmkvPath, t));
            return null;
        }
    }
}
