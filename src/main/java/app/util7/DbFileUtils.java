package app.util7;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;

/**
 * 辅助获取uri对应的path
 */
public class DbFileUtils {

    public static void deleteFile(File file) {
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    public static String queryDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        final String column = MediaStore.Files.FileColumns.DATA;
        String[] projection = {
            column
        };

        String resultPath = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndexOrThrow(column);
                resultPath = cursor.getString(column_index);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return resultPath;
    }

    /**
     * Get a file path from a Uri. This will get the the path for Storage Access
     * Framework Documents, as well as the _data field for the MediaStore and
     * other file-based ContentProviders.
     *
     * @param context The context.
     * @param uri     The Uri to query.
     */
    @SuppressLint("NewApi")
    public static String getPathFromDocument(final Context context, final Uri uri) {
        String filePath = null;

        // DocumentProvider
        if (DocumentsContract.isDocumentUri(context, uri)) {

            final String docId = DocumentsContract.getDocumentId(uri);
            if (isMediaDocument(uri)) {
                String[] split = docId.split(":");
                String[] selectionArgs = new String[]{split[1]};
                Uri contentUri = "video".equals(split[0]) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        : "audio".equals(split[0]) ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                filePath = queryDataColumn(context, contentUri, "_id=?", selectionArgs);
            } else if (isDownloadsDocument(uri)) {
                // An id that is no number ("raw:..." or "msf:...") has no public_downloads row.
                try {
                    final Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
                    filePath = queryDataColumn(context, contentUri, null, null);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            } else if (isExternalStorageDocument(uri)) {
                final String docId2 = DocumentsContract.getDocumentId(uri);
                final String[] split2 = docId2.split(":", 2);
                if (split2.length == 2) {
                    return Environment.getExternalStorageDirectory() + File.separator + split2[1];
                }
            }
        }
        // MediaStore (and general)
        else if ("content".equalsIgnoreCase(uri.getScheme())) {
            filePath = queryDataColumn(context, uri, null, null);
        }
        // File
        else if ("file".equals(uri.getScheme())) {
            filePath = uri.getPath();
        }
        return filePath;
    }

    public static boolean isImageFile(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return !TextUtils.isEmpty(options.outMimeType) && options.outMimeType.startsWith("image") && options.outWidth
            > 0 && options.outHeight > 0;
    }

    public static String getPath(final Context context, final Uri uri) {
        return getPathFromDocument(context, uri);
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is Downloads.
     */
    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is ExternalStorageProvider.
     */
    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is MediaProvider.
     */
    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }
}
