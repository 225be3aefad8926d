/*
 * Static registry of every Storage. It applies limits and clearing across all of them and sums
 * their sizes. The static initializer registers the discard tracker's own storage first. register
 * adds each storage once and passes it to DiscardStorageClear, so clearable directories get a
 * registration record.
 */
package com.quavatro.sup.storage;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class InkeStorageManager {

    private static final String TAG = "InkeStorageManager";

    private static final List<Storage> sStorageList = new LinkedList<>();
    /**
     * Storages not re-registered for 120 days become eligible for deletion by clearDiscard.
     */
    private static final DiscardStorageClear discardStorageClear = new DiscardStorageClear(120, TimeUnit.DAYS);
    private static final long initializeTimestamp;

    static {
        register(discardStorageClear.storage);
        initializeTimestamp = System.currentTimeMillis();
    }

    public static void checkLimit() {
        for (final Storage storage : sStorageList) {
            storage.checkLimit();
        }
    }

    public static void clear() {
        for (final Storage storage : sStorageList) {
            storage.clear();
        }
    }

    public static void clearDiscard() {
        try {
            discardStorageClear.clear();
        } catch (final IOException e) {
            // The checked IOException is rethrown unchecked, so callers get a RuntimeException.
            throw new RuntimeException(e);
        }
    }

    public static long getCacheSizeInBytes() {
        long size = 0;
        for (final Storage storage : sStorageList) {
            size += storage.getCacheSizeInBytes();
        }
        return size;
    }

    public static long getClearableCacheSizeInBytes() {
        long size = 0;
        for (final Storage storage : sStorageList) {
            if (!storage.isClearable()) {
                continue;
            }
            size += storage.getCacheSizeInBytes();
        }
        return size;
    }

    public static File makeSureDirExists(final File dir) {
        if (dir.exists() && dir.isDirectory()) {
            return dir;
        }

        // mkdir creates only the last path element, and mkdirs is the fallback when parents are
        // missing. If both fail, the path is returned anyway and may not exist.
        if (dir.mkdir()) {
            return dir;
        }

        if (dir.mkdirs()) {
            return dir;
        }

        new StringBuilder().append("makeSureDirExists: mkdir failed, dir = ").append(dir);
        return dir;
    }

    public static void register(final Storage storage) {
        final List<Storage> free = sStorageList;
        if (!free.contains(storage)) {
            free.add(storage);
            // The discard tracker's own storage gets no registration record of itself.
            if (storage != discardStorageClear.storage) {
                discardStorageClear.onRegister(storage);
            }
        }
    }

    public static long now() {
        return System.currentTimeMillis();
    }
}
