/*
 * Looks up a string resource by name in the context's own package and returns its text. The result
 * is an empty string when there are no resources, the package name is empty, the identifier is 0
 * or getString throws NotFoundException.
 */
package app.strings;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

/**
 * 资源类
 */

public class StringResources {

    public static String getStringByName(Context context, String name) {
        Resources res = context.getResources();
        String pkgName = context.getPackageName();
        String result = "";

        if (res != null && !TextUtils.isEmpty(pkgName)) {
            int striId = res.getIdentifier(name, "string", pkgName);
            if (striId != 0) {
                try {
                    result = res.getString(striId);
                } catch (Resources.NotFoundException ex) {
                }
            }
        }

        return result;
    }
}
