/*
 * Wraps a platform version check and thumbnail loading so callers need not branch on the SDK level
 * themselves. It also exposes two permission constants, and loadThumbnail reaches
 * ContentResolver.loadThumbnail by reflection through the app-wide resolver from GlobalContext.
 */
package com.quavatro.cyvozo.base.utils.mechanism.compat;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.util.Size;

import com.quavatro.cyvozo.base.utils.GlobalContext;

import java.lang.reflect.Method;

public class BuildCompat {

    public static final String READ_MEDIA_IMAGES = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    public static final String READ_MEDIA_VIDEO = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    public static boolean isAtLeastQ() {
        // True on any release after P, and also on a P-level build whose codename is Q, which is
        // how a Q preview reports itself; the codename comparison ignores case.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.P
                || (Build.VERSION.SDK_INT == Build.VERSION_CODES.P && Build.VERSION.CODENAME.equalsIgnoreCase("Q"));
    }

    @SuppressLint("NewApi")
    public static Bitmap loadThumbnail(Uri uri, int width, int height) {
        Bitmap bitmap = null;

        // ContentResolver.loadThumbnail is called through reflection
        Size size = new Size(width, height);
        // Any failure, such as the method being absent on an older platform or the call throwing,
        // is printed and leaves bitmap null, so callers must handle a null result; the
        // cancellation signal is passed as null.
        try {
            Method loadThumbnailMethod = ContentResolver.class.getDeclaredMethod("loadThumbnail", Uri.class, Size.class, CancellationSignal.class);
            loadThumbnailMethod.setAccessible(true);
            bitmap = (Bitmap) loadThumbnailMethod.invoke(GlobalContext.getContentResolver(), uri, size, null);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;

    }
}
