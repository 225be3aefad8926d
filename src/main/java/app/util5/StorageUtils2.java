package app.util5;

import android.content.Context;
import android.os.StatFs;

import java.io.File;

public class StorageUtils2 {

    /**
     * Free bytes available to the app on the file system that holds path. A path that does not
     * exist yet is measured at its nearest existing parent, or at the app's files dir when none
     * exists.
     */
    public static long getAvailableSpace(String path, Context context) {
        File dir = new File(path);
        // Example: for /a/b/c where only /a exists, the file system of /a is measured.
        while (dir != null && !dir.exists()) {
            dir = dir.getParentFile();
        }
        if (dir == null) {
            // Reached when a relative path such as "x/y" runs out of parents.
            dir = context.getFilesDir();
        }
        StatFs statFs = new StatFs(dir.getAbsolutePath());
        return statFs.getAvailableBytes();
    }
}
