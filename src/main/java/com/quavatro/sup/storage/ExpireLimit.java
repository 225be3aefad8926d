/*
 * Limit that deletes each direct entry of a directory once its last-modified time is at least
 * expire milliseconds old. isOverLimit always returns true, so inside a CompositeLimit this clear
 * runs on every check.
 */
package com.quavatro.sup.storage;

import com.quavatro.cyvozo.base.utils.io.Files;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class ExpireLimit implements Limit {

    private final long expire;

    public ExpireLimit(final int expire, final TimeUnit expireUnit) {
        this.expire = expireUnit.toMillis(expire);
    }

    @Override
    public void clear(final File dir) {
        final File files[] = dir.listFiles();
        if (files == null) {
            return;
        }

        for (final File file : files) {
            // File.lastModified returns 0 for an entry that no longer exists, which makes it look
            // as old as possible.
            final long lastModifyTime = System.currentTimeMillis() - file.lastModified();
            if (lastModifyTime < this.expire) {
                continue;
            }

            Files.clean(file);
            ClearStrategy.delete(file);
        }
    }

    @Override
    public boolean isOverLimit(final File file) {
        return true;
    }

}
