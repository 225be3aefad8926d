/*
 * Limit that keeps the length Files.getFileLength reports for a directory at or below
 * maxSizeInBytes, handing the excess to a ClearStrategy. Example: a 60 MB directory with a 50 MB
 * cap asks the strategy to free 10 MB; at or under the cap, nothing happens.
 */
package com.quavatro.sup.storage;

import com.quavatro.cyvozo.base.utils.io.Files;

import java.io.File;

public class SizeLimit implements Limit {

    private final long maxSizeInBytes;
    private final ClearStrategy clearStrategy;

    public SizeLimit(final long maxSizeInBytes, final ClearStrategy clearStrategy) {
        this.maxSizeInBytes = maxSizeInBytes;
        this.clearStrategy = clearStrategy;
    }

    @Override
    public void clear(final File file) {
        final long needFreeNumBytes = Files.getFileLength(file) - this.maxSizeInBytes;
        if (needFreeNumBytes > 0) {
            this.clearStrategy.clear(file, needFreeNumBytes);
        }
    }

    @Override
    public boolean isOverLimit(final File file) {
        final long size = Files.getFileLength(file);
        if (size > this.maxSizeInBytes) {
            return true;
        }
        return false;
    }

}
