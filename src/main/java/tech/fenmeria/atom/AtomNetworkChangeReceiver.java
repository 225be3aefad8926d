package tech.fenmeria.atom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import app.atom.AtomManager;

/**
 * Registered by AtomManager at init: a change of connectivity refreshes the connection type and
 * the Wi-Fi ids in the device params.
 */
public class AtomNetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored; only a connectivity change refreshes the network state.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            AtomManager.getInstance().refreshNetworkState();
        }
    }
}
