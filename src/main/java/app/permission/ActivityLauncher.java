package app.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;

/**
 * Permission check and activity start for callers that hold only a Context or an Activity.
 */
public final class ActivityLauncher {

    /**
     * PackageManager.PERMISSION_GRANTED when this process holds the permission, otherwise
     * PERMISSION_DENIED.
     */
    public static int checkPermission(Context context, String permission) {
        // Uses this process's own pid and uid, so it answers for the app itself and not for a
        // caller.
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    /**
     * Starts the activity with the given launch options, which may be null.
     */
    public static void startActivity(Activity activity, Intent intent, Bundle options) {
        // The caller is an Activity, so the start needs no new-task flag.
        activity.startActivity(intent, options);
    }
}
