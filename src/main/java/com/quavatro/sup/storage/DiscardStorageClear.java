/*
 * Tracks clearable Storage directories through small JSON registration files and deletes
 * directories not re-registered within a time-to-live. onRegister writes each record on the
 * RxExecutors.Io executor. The record holds the clearable flag, the path and the registration
 * time. A non-clearable storage instead has any old record removed. clear deletes an expired
 * directory first, then its record. This class's own storage is internal and non-clearable, so
 * Storage.clear skips the records.
 */
package com.quavatro.sup.storage;

import com.quavatro.cyvozo.base.utils.ProguardKeep;
import org.apache.commons.codec.digest.DigestUtils;
import com.quavatro.cyvozo.base.utils.io.Files;
import com.quavatro.cyvozo.base.utils.rx.RxExecutors;

import json.adapter.JsonUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class DiscardStorageClear {

    public static class RegisterStorageItem implements ProguardKeep {
        public boolean clearable = true;
        public String storagePath = "";
        public long lastRegisterTime = InkeStorageManager.now();
        public int version = 1;

        public RegisterStorageItem(final Storage storage) {
            this.clearable = storage.isClearable();
            this.storagePath = storage.getRootDir().getAbsolutePath();
            this.lastRegisterTime = InkeStorageManager.now();
        }

        public String getKey() {
            // Hashing the absolute path gives one stable file name per directory, so
            // re-registering the same storage overwrites its record with a fresh time.
            return DigestUtils.md5Hex(this.storagePath);
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("RegisterStorageItem{");
            sb.append("clearable=").append(clearable);
            sb.append(", storagePath='").append(storagePath).append('\'');
            sb.append(", lastRegisterTime=").append(lastRegisterTime);
            sb.append(", version=").append(version);
            sb.append('}');
            return sb.toString();
        }
    }

    public final Storage storage = Storage.newBuilder("storage.clear-discard")
            .locateOn(Storage.INTERNAL)
            .clearable(false)
            .build();

    private final long maxTTL;

    public DiscardStorageClear(final int maxTTL, final TimeUnit ttlUnit) {
        // The TTL is kept in milliseconds; 120 days becomes 10,368,000,000.
        this.maxTTL = ttlUnit.toMillis(maxTTL);
    }

    public void clear() throws IOException {
        final File[] files = this.storage.getRootDir().listFiles();
        if (files == null) {
            return;
        }

        for (File file : files) {
            final RegisterStorageItem registerStorageItem = JsonUtils.fromJson(Files.toString(file), RegisterStorageItem.class);
            // Records that parse to null or are marked non-clearable are skipped, and their files
            // are kept.
            if (registerStorageItem == null || !registerStorageItem.clearable) {
                continue;
            }

            final long currentTimeMillis = InkeStorageManager.now();
            // With a 120-day TTL, a directory registered 119 days ago survives; one registered
            // exactly 120 days ago or earlier is removed.
            if (currentTimeMillis - registerStorageItem.lastRegisterTime < maxTTL) {
                continue;
            }

            final File removeFile = new File(registerStorageItem.storagePath);
            if (removeFile.exists() && removeFile.isDirectory()) {
                Files.clean(removeFile);
                ClearStrategy.delete(removeFile);
            }
            // The record is deleted even when its directory is already gone, so stale records do
            // not pile up.
            ClearStrategy.delete(file);
        }
    }

    public void onRegister(final Storage storage) {
        if (!storage.isClearable()) {
            final RegisterStorageItem registerStorageItem = new RegisterStorageItem(storage);
            final File storageRegisterFile = this.storage.newFile(registerStorageItem.getKey());
            if (storageRegisterFile.exists()) {
                ClearStrategy.delete(storageRegisterFile);
            }
            return;
        }

        // An IOException here is only printed. In that case no record exists, and the directory is
        // not tracked for expiry until a later registration writes one.
        RxExecutors.Io.execute(() -> {
            try {
                final RegisterStorageItem registerStorageItem = new RegisterStorageItem(storage);
                final File storageRegisterFile = DiscardStorageClear.this.storage.newFile(registerStorageItem.getKey());
                Files.write(JsonUtils.toJson(registerStorageItem), storageRegisterFile);
            } catch (final IOException e) {
                e.printStackTrace();
            }
        });
    }

}
