/*
 * Runs a ContentResolver query that can be cancelled through an androidx CancellationSignal, and
 * turns the platform's cancellation exception into the androidx one.
 */
package app.permission;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.OperationCanceledException;

import androidx.core.os.CancellationSignal;

public final class ContentQueryCompat {
    public static Cursor queryWithCancel(ContentResolver contentResolver, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, CancellationSignal cancelSignalHolder) {
        Cursor query;
        try {
            // A null signal passes null, so the query cannot be cancelled; otherwise the platform
            // signal wrapped by the androidx one is passed.
            query = contentResolver.query(uri, projection, selection, selectionArgs, sortOrder, cancelSignalHolder != null ? (android.os.CancellationSignal)cancelSignalHolder.getCancellationSignalObject() : null);
        } catch (Exception e) {
            if (e instanceof OperationCanceledException) {
                throw new androidx.core.os.OperationCanceledException();
            }
            throw e;
        }
        return query;
    }
}
