/*
 * Looks up app resources by name in the app's own package. getResourceValue probes the types
 * string, bool, integer and fraction in that order and stops at the first non-zero identifier. It
 * returns a String, Boolean, Integer or Float. getStringResource checks only the string type. Both
 * return null instead of throwing when the resources, the package name or the resource are
 * unavailable.
 */
package app.env;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ResourceReader {

    // 通过资源名获取值
    @Nullable
    public static Object getResourceValue(@NonNull Context context, @NonNull String resourceId) {
        Resources resources = context.getResources();
        String packageName = context.getPackageName();
        if (resources == null || TextUtils.isEmpty(packageName) ) {
            return null;
        }

        int identifier;
        // After the labeled block, type names the type whose lookup succeeded, and it selects the
        // switch branch below.
        String type = "string";

        // Each break leaves the block with a non-zero identifier, and falling through all four
        // probes returns null. A name defined as both string and bool resolves as string.
        PrevType:
        {
            // Try string type first
            identifier = resources.getIdentifier(resourceId, type, packageName);
            if (identifier != 0) {
                break PrevType;
            }

            // Try bool type next
            type = "bool";
            identifier = resources.getIdentifier(resourceId, type, packageName);
            if (identifier != 0) {
                break PrevType;
            }

            // Try integer type next
            type = "integer";
            identifier = resources.getIdentifier(resourceId, type, packageName);
            if (identifier != 0) {
                break PrevType;
            }

            // Try fraction type next
            type = "fraction";
            identifier = resources.getIdentifier(resourceId, type, packageName);
            if (identifier != 0) {
                break PrevType;
            }

            // not found
            return null;
        }

        // Perform the resource retrieval based on the found type
        try {
            switch (type) {
                case "string":
                    return resources.getString(identifier);
                case "bool":
                    return resources.getBoolean(identifier);
                case "integer":
                    return resources.getInteger(identifier);
                case "fraction":
                    // Resources.getFloat exists only from API 29 (Q). Earlier versions read the
                    // value as a string and parse it, returning null if reading or parsing fails.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        return resources.getFloat(identifier);
                    } else {
                        try {
                            return Float.parseFloat(resources.getString(identifier));
                        } catch (Exception e) {
                            return null;
                        }
                    }
                default:
                    return null;
            }
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }


    public static String getStringResource(@NonNull Context context, @NonNull String resourceId) {
        Resources resources = context.getResources();
        String packageName = context.getPackageName();
        if (resources == null || TextUtils.isEmpty(packageName)) {
            return null;
        }

        // A zero identifier means no string resource has this name.
        int identifier = resources.getIdentifier(resourceId, "string", packageName);
        if (identifier != 0) {
            try {
                return resources.getString(identifier);
            } catch (Resources.NotFoundException e) {
                return null;
            }
        }

        return null;
    }
}
