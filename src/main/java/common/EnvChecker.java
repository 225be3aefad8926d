package common;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Checks of what the device offers before the app uses it.
 */
public final class EnvChecker {

    private EnvChecker() {
    }

    /** Whether the device has a WebView to ask for its user agent. */
    public static boolean isWebViewReady(Context context) {
        // Only the system feature flag decides this; no WebView is created.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WEBVIEW);
    }
}
