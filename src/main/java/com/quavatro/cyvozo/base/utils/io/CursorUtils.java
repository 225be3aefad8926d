package com.quavatro.cyvozo.base.utils.io;

import android.database.Cursor;

/**
 * Closing database cursors.
 */
public final class CursorUtils {
    private CursorUtils() {
    }

    public static void closeQuietly(Cursor cursor) {
        // Null and already closed cursors are skipped, so a second call is harmless.
        if (cursor != null && !cursor.isClosed()) {
            try {
                cursor.close();
            } catch (RuntimeException ignored) {
                // Nothing to do: the cursor is gone either way.
            }
        }
    }
}
