package netstatus;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device has a connected network.
 */
public final class NetworkStatus {

    private NetworkStatus() {
    }

    /**
     * The active network's state; defValue when it can't be read (no context, no connectivity
     * service, or no permission to ask).
     */
    public static boolean isConnected(Context context, boolean defValue) {
        if (context == null) {
            return defValue;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return defValue;
            }
            NetworkInfo info = cm.getActiveNetworkInfo();
            // No active network counts as disconnected, not unknown; defValue is only for when the
            // state can't be read.
            return info != null && info.isConnected();
        } catch (SecurityException e) {
            // Without ACCESS_NETWORK_STATE, getActiveNetworkInfo throws SecurityException.
            return defValue;
        }
    }
}
