package com.quavatro.cyvozo.base.utils.io;

import java.io.Closeable;
import java.io.IOException;

/**
 * Closing streams and other resources.
 */
public final class IOUtils {
    private IOUtils() {
    }

    /**
     * Null is skipped, so callers need no check.
     */
    public static void close(Closeable closeable) throws IOException {
        if (closeable != null) {
            closeable.close();
        }
    }

    /**
     * Only IOException is swallowed; a RuntimeException from close still propagates.
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            close(closeable);
        } catch (IOException ignored) {
            // Nothing to do: the resource is gone either way.
        }
    }
}
