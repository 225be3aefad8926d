package tech.fenmeria.user.util;

import app.util2.AppContextHolder;

/**
 * Where the user part keeps its files: the app's files folder.
 */
public class StorageUtils {
    public static String getBaseDir() {
        // The app's internal storage, removed when the app is uninstalled.
        return AppContextHolder.getAppContext().getFilesDir().getAbsolutePath();
    }
}
