/*
 * Checks a permission in two steps: the platform permission check first and then, if the
 * permission maps to an app op, that op for the given package or the uid's first package.
 */
package app.permission;

import android.content.Context;
import android.os.Process;

import androidx.core.app.AppOpsManagerCompat;
import androidx.core.util.ObjectsCompat;

/**
 * Returns 0 when granted, -1 when the permission is denied and -2 when the app op is denied.
 */
public final class PermissionCompat {

    public static int checkPermissionGranted(Context context, String permission, int pid, int uid, String packageName) {
        // A platform denial returns at once, and app ops are not consulted.
        if (context.checkPermission(permission, pid, uid) == -1) {
            return -1;
        }
        String op = AppOpsManagerCompat.permissionToOp(permission);
        if (op == null) {
            return 0;
        }
        int result = 0;
        if (packageName == null) {
            String[] packagesForUid = context.getPackageManager().getPackagesForUid(uid);
            // With no package given and no packages for the uid, the result is the
            // permission-denied code.
            if (packagesForUid == null || packagesForUid.length <= 0) {
                return -1;
            }
            packageName = packagesForUid[0];
        }
        // A check for this same uid and package uses checkOrNoteProxyOp, and any other uses
        // noteProxyOpNoThrow; any nonzero op result becomes -2.
        if (((Process.myUid() == uid && ObjectsCompat.equals(context.getPackageName(), packageName)) ? AppOpsManagerCompat.checkOrNoteProxyOp(context, uid, op, packageName) : AppOpsManagerCompat.noteProxyOpNoThrow(context, op, packageName)) != 0) {
            result = -2;
        }
        return result;
    }

    public static int checkSelfPermission(Context context, String permission) {
        return checkPermissionGranted(context, permission, Process.myPid(), Process.myUid(), context.getPackageName());
    }
}
