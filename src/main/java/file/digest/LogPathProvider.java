package file.digest;

import android.content.Context;

import java.io.File;

/**
 * Where the log uploader puts the zip of the log folders: a folder of its own in the app's cache
 * dir, outside the folders it zips, made when missing.
 */
public class LogPathProvider {

    public static String getLogDir(Context context) {
        File dir = new File(context.getCacheDir(), "log_upload");
        // mkdirs returns false when the folder already exists, so its result is not used.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
