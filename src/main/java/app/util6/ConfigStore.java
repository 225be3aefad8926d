/*
 * Looks up a string resource by its name at run time, returning null if resources or the package
 * name are missing or no resource of type "string" has that name.
 */
package app.util6;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

public class ConfigStore {
    public static String getStringResource(Context context, String key) {
        final Resources r = context.getResources();
        final String packageName = context.getPackageName();
        if (r == null || TextUtils.isEmpty(packageName)) {
            return null;
        }

        int resId = r.getIdentifier(key, "string", packageName);
        // getIdentifier returns 0 when no resource matches, so the lookup stops here instead of
        // letting getString throw.
        if (resId == 0) {
            return null;
        }

        try {
            return r.getString(resId);
        } catch (Resources.NotFoundException ex) {
            return null;
        }
    }
}
