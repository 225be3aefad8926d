/*
 * Holds the permission arrays the app requests and filters them down to those not yet granted.
 * Below API level M (23), getNeedStartPermission returns null instead of an array, because runtime
 * grants do not apply there. Callers must handle both null and an empty array; the empty array
 * means every permission is already held.
 */
package com.quavatro.sup.mechanism.permission;

import android.Manifest;
import android.os.Build;

import com.quavatro.cyvozo.base.utils.permission.InkePermission;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtil {
    public static String[] startPerms = {Manifest.permission.READ_PHONE_STATE};
    public static String[] videoPerms = new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    public static String[] storagePerm = new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    public static String[] storagePermQ = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public static String[] getNeedStartPermission(String[] perms) {
        if (!isAndroidM()) return null;
        List<String> list = new ArrayList<>();
        // Each permission is checked on its own, so the result lists exactly the missing ones, in
        // input order.
        for (String p : perms) {
            if (!InkePermission.hasPermissions(p)) list.add(p);
        }

        String[] needs = list.toArray(new String[list.size()]);

        for (String perm : needs) {
        }
        return needs;
    }

    public static boolean hasPermissions(String[] perms) {
        return InkePermission.hasPermissions(perms);
    }

    public static boolean isAndroidM() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
