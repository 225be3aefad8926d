package com.quavatro.sup;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.quavatro.cyvozo.base.utils.GlobalContext;

/** Short messages over the app, shown for a given time. */
public final class SupToastUtils {
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    private SupToastUtils() {
    }

    /** Shows the text for about {@code durationMs} (at most as long as a long toast); main thread. */
    public static void showCustomToast(String text, int durationMs) {
        Toast toast = Toast.makeText(GlobalContext.getAppContext(), text, Toast.LENGTH_LONG);
        toast.show();
        // The toast is made LONG and cancelled after durationMs, so durationMs sets the time shown
        // but cannot make it longer than a long toast.
        HANDLER.postDelayed(toast::cancel, durationMs);
    }
}
