package utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/** The file path behind a picked item's Uri. */
public final class FilePathUtils {
    private FilePathUtils() {
    }

    /** The path of a file: Uri, or the media store's data column of a content: Uri; else null. */
    public static String getPath(Context context, Uri uri) {
        // A file: Uri holds its path already; no provider is queried.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            String[] projection = {MediaStore.MediaColumns.DATA};
            // The try closes the cursor on every return.
            try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    // getColumnIndex gives -1 if the provider lacks the column.
                    return index >= 0 ? cursor.getString(index) : null;
                }
            } catch (RuntimeException e) {
                // A provider that rejects the query yields null, not an exception.
                return null;
            }
        }
        return null;
    }
}
