/*
 * Forwards only connectivity-change broadcasts to a single settable callback; any other action, a
 * null intent or an unset callback means the broadcast is dropped.
 */
package tech.fenmeria.timeconfig.core.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Registered for connectivity changes by NetworkUpdateScheduler: tells its callback of each one.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    public interface NetworkChangeCallback {
        void onChange();
    }

    /**
     * Volatile so that a callback set from another thread is seen by the thread running onReceive.
     */
    public volatile NetworkChangeCallback callback;

    public void setCallback(NetworkChangeCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Read once into a local, so a concurrent setCallback(null) between the null check and the
        // call cannot cause a NullPointerException.
        NetworkChangeCallback callback = this.callback;
        if (callback != null && intent != null
                && ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            callback.onChange();
        }
    }
}
