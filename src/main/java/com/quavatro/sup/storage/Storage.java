/*
 * Describes one named app directory, set up through Builder, that is resolved lazily under a
 * chosen base location and carries its own cleanup rules. The root is location, then "SuperTest"
 * for test builds or "Super" otherwise, then name. getRootDir creates and caches it on first call.
 * checkLimit applies the combined limits, clear empties the root only when clearable, and newFile
 * can move a file over from migrateFrom the first time it is requested.
 */
package com.quavatro.sup.storage;

import android.os.Environment;

import com.blankj.utilcode.util.LogUtils;
import com.quavatro.cyvozo.base.utils.GlobalContext;
import com.google.common.base.Supplier;
import com.quavatro.cyvozo.base.utils.io.Files;
import com.quavatro.sup.mechanism.config.SupConfig;
import com.quavatro.cyvozo.base.utils.mechanism.helper.Contract;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class Storage {

    private static String getBaseDir() {
        return SupConfig.isTestApk() ? "SuperTest" : "Super";
    }

    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static class Builder {

        private final String name;
        private volatile Supplier<File> location = INTERNAL;
        private boolean clearable = true;
        private final List<Limit> limits = new ArrayList<>();
        private File migrateFrom;

        public Builder(final String name) {
            this.name = name;
        }

        public Builder addExpireLimit(int maxDays) {
            this.limits.add(new ExpireLimit(maxDays, TimeUnit.DAYS));
            return this;
        }

        public Builder addLimit(final Limit limit) {
            this.limits.add(limit);
            return this;
        }

        public Builder addSizeLimit(final int maxSizeInM, final ClearStrategy clearStrategy) {
            // Megabytes become bytes: 50 gives 50 * 1024 * 1024 = 52,428,800.
            this.limits.add(new SizeLimit(maxSizeInM * 1024 * 1024, clearStrategy));
            return this;
        }

        public Storage build() {
            return new Storage(this);
        }

        public Builder clearable(final boolean clearable) {
            this.clearable = clearable;
            return this;
        }

        public Builder locateOn(final Supplier<File> location) {
            this.location = location;
            return this;
        }

        public Builder migrateFrom(final File migrateFrom) {
            // The migration source is checked when the builder is configured, not when files are
            // later requested.
            Contract.require(migrateFrom.exists());
            Contract.require(migrateFrom.isDirectory());
            this.migrateFrom = migrateFrom;
            return this;
        }
    }

    public static final Supplier<File> INTERNAL = () -> new File(GlobalContext.getAppContext().getFilesDir(), getBaseDir());

    /**
     * Falls back to the internal files directory when external storage is not mounted or
     * getExternalFilesDir returns null. EXTERNAL_CACHE does the same between the two cache
     * directories.
     */
    public static final Supplier<File> EXTERNAL = () -> {
        if (isExternalStorageAvailable()) {
            final File externalStorageDir = GlobalContext.getAppContext().getExternalFilesDir(null);
            if (externalStorageDir != null) {
                return new File(externalStorageDir, getBaseDir());
            }
        }
        return INTERNAL.get();
    };

    public static final Supplier<File> INTERNAL_CACHE = () -> new File(GlobalContext.getAppContext().getCacheDir(), getBaseDir());

    public static final Supplier<File> EXTERNAL_CACHE = () -> {
        if (isExternalStorageAvailable()) {
            File cacheDir = GlobalContext.getAppContext().getExternalCacheDir();
            if (cacheDir != null) {
                return new File(cacheDir, getBaseDir());
            }
        }
        return INTERNAL_CACHE.get();
    };

    public static Builder newBuilder(final String name) {
        return new Builder(name);
    }

    private volatile File rootDir;
    public final Supplier<File> location;
    private final String name;
    private final boolean clearable;
    private final Limit limit;
    private final File migrateFrom;

    private Storage(final Builder builder) {
        this.location = builder.location;
        this.name = builder.name;
        this.clearable = builder.clearable;
        // All builder limits are combined into one. With none added, isOverLimit is always false
        // and checkLimit does nothing.
        this.limit = new Limit.CompositeLimit(builder.limits);
        this.migrateFrom = builder.migrateFrom;
    }

    public void checkLimit() {
        final File rootDir = getRootDir();
        // CompositeLimit.clear tests each rule again itself, so this outer test only skips the
        // work when no rule applies.
        if (this.limit.isOverLimit(rootDir)) {
            this.limit.clear(rootDir);
        }
    }

    public void clear() {
        if (!clearable) {
            return;
        }

        Files.clean(getRootDir());
    }

    /**
     * Synchronized, so concurrent first calls create and cache one root. The root then stays
     * fixed, even if the location supplier would later return another directory, for example once
     * external storage is mounted.
     */
    public synchronized File getRootDir() {
        if (this.rootDir == null) {
            // Both the base location and the named subdirectory go through makeSureDirExists,
            // which returns the path even if creating it failed.
            rootDir = InkeStorageManager.makeSureDirExists(new File(InkeStorageManager.makeSureDirExists(this.location.get()), this.name));
        }
        return rootDir;
    }

    public long getCacheSizeInBytes() {
        return Files.getFileLength(getRootDir());
    }

    public boolean isClearable() {
        return clearable;
    }

    public File newFile(final String name) {
        File file = new File(getRootDir(), name);
        if (file.exists()) {
            return file;
        }
        if (this.migrateFrom != null) {
            final File oldFile = new File(this.migrateFrom, name);
            if (oldFile.exists()) {
                if (!file.exists()) {
                    // A successful rename moves the file out of the old location. renameTo can
                    // fail across filesystems, for example from external to internal storage; the
                    // old file is then returned for use in place.
                    boolean result = oldFile.renameTo(file);
                    if (!result) {
                        LogUtils.e("rename失败, from:" + oldFile + ", to: " + file);
                        // the old file is still usable where it is
                        return oldFile;
                    } else {
                        return file;
                    }
                }
            }
        }
        // Without a migration source or an old copy, the returned File may not exist yet and is
        // not created here.
        return file;
    }
}
