/*
 * Reads one string value from the application's manifest meta-data for the running package.
 */
package app.util6;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class MetaDataReader {
    /**
     * Returns null if the package manager is missing, the app has no meta-data bundle, the key is
     * absent or holds a non-string value, or the package lookup fails; the failure is only
     * printed.
     */
    public static String getMetaDataString(Context context, String key) {
        final PackageManager packageManager = context.getPackageManager();
        if (packageManager == null) {
            return null;
        }
        try {
            final Bundle metaData =
                    packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                            .metaData;
            if (metaData == null) {
                return null;
            }
            return metaData.getString(key);
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
