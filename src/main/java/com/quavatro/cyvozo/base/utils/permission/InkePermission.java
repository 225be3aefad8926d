/*
 * A check passes only when every listed permission is held. A request either asks the system or
 * answers itself through notifyResult, so callers handle one callback whatever happened.
 */
package com.quavatro.cyvozo.base.utils.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Build;

import com.quavatro.cyvozo.base.utils.GlobalContext;

import java.util.Arrays;

/**
 * Runtime permissions, in the manner of EasyPermissions: a check, and a request that shows the
 * rationale first where the system says it should. The answer reaches the activity's
 * onRequestPermissionsResult, also when every permission is held already or the rationale is
 * refused.
 */
public final class InkePermission {
    private InkePermission() {
    }

    public static boolean hasPermissions(String... perms) {
        // Below API 23 permissions are granted at install, so every permission counts as held.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        // An empty list passes, so a request for no permissions is answered as granted with empty
        // arrays.
        for (String perm : perms) {
            if (GlobalContext.getAppContext().checkSelfPermission(perm)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void requestPermissions(Activity activity, String rationale, int requestCode,
                                          String... perms) {
        // This early return also keeps the API 23 calls below from running on older devices, where
        // hasPermissions is always true.
        if (hasPermissions(perms)) {
            notifyResult(activity, requestCode, perms, PackageManager.PERMISSION_GRANTED);
            return;
        }
        boolean showRationale = false;
        for (String perm : perms) {
            // One permission that needs a rationale is enough to show the dialog for the whole
            // set.
            showRationale |= activity.shouldShowRequestPermissionRationale(perm);
        }
        if (!showRationale) {
            activity.requestPermissions(perms, requestCode);
            return;
        }
        // Not cancelable, so the dialog closes only through its two buttons, and each of them
        // leads to an answer.
        new AlertDialog.Builder(activity)
                .setMessage(rationale)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok,
                        (dialog, which) -> activity.requestPermissions(perms, requestCode))
                .setNegativeButton(android.R.string.cancel,
                        (dialog, which) -> notifyResult(activity, requestCode, perms,
                                PackageManager.PERMISSION_DENIED))
                .show();
    }

    private static void notifyResult(Activity activity, int requestCode, String[] perms, int result) {
        int[] grantResults = new int[perms.length];
        // Every entry gets the same result; for example, cancelling for three permissions gives
        // {-1, -1, -1}, since PERMISSION_DENIED is -1.
        Arrays.fill(grantResults, result);
        activity.onRequestPermissionsResult(requestCode, perms, grantResults);
    }
}
