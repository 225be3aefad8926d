/*
 * Triggers the inherited refresh of a time-config fetcher when connectivity changes or the app
 * moves between foreground and background, but only while the fetcher is enabled and the network
 * reports connected. enable() registers a connectivity broadcast receiver and a lifecycle listener
 * before calling the parent, and disable() removes both before calling the parent. The context,
 * receiver and listener are fixed at construction and are shared by both trigger paths.
 */
package tech.fenmeria.timeconfig.core.update;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import app.lifecycle.AppForegroundTracker;
import app.lifecycle.ConnectionListener;

import timeconfig.TimeConfigFetcher;

import netstatus.NetworkStatus;

/**
 * 根据网络链接状态，决定配置刷新时机
 */
public class NetworkUpdateScheduler extends TimeConfigFetcher {

    public final NetworkChangeReceiver networkReceiver;
    public final ConnectionListener callback2;
    public final Context context;

    public NetworkUpdateScheduler(Context context, String url) {
        super(url);
        this.networkReceiver = new NetworkChangeReceiver();
        this.callback2 = createCallback();
        this.context = context;

        // The receiver callback is wired after context is assigned, and it reads context only when
        // a broadcast arrives, through refreshIfConnected.
        networkReceiver.setCallback(createReceiverCallback());
    }

    private void refreshIfConnected() {
        if (isEnabled() && NetworkStatus.isConnected(context, true)) {
            refresh();
        }
    }


    @Override
    public synchronized void enable() {
        registerReceiver();
        addListener();
        super.enable();
    }

    @Override
    public synchronized void disable() {
        unregisterReceiver();
        removeListener();
        super.disable();
    }

    public final void registerReceiver() {
        try {
            IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            intentFilter.setPriority(Integer.MAX_VALUE);
            context.registerReceiver(networkReceiver, intentFilter);
        } catch (Throwable ignore) {
        }
    }

    /**
     * Android throws IllegalArgumentException when unregistering a receiver that is not
     * registered; catching it lets disable() finish even if registration never happened or failed.
     */
    public final void unregisterReceiver() {
        try {
            context.unregisterReceiver(networkReceiver);
        } catch (Throwable ignore) {
        }
    }

    public final void addListener() {
        AppForegroundTracker.getInstance().addListener(callback2);
    }

    public final void removeListener() {
        AppForegroundTracker.getInstance().removeListener(callback2);
    }

    public final NetworkChangeReceiver.NetworkChangeCallback createReceiverCallback() {
        return () -> refreshIfConnected();
    }

    public final ConnectionListener createCallback() {
        return new ConnectionListener() {
            // onForeground and onBackground apply the same enabled-and-connected check, so either
            // transition can start a refresh.
            @Override
            public void onForeground() {
                if (isEnabled()) {
                    if (NetworkStatus.isConnected(context, true)) {
                        refresh();
                    }
                }
            }

            @Override
            public void onBackground() {
                if (isEnabled()) {
                    if (NetworkStatus.isConnected(context, true)) {
                        refresh();
                    }
                }
            }
        };
    }
}
