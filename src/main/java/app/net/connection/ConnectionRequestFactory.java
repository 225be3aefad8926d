/*
 * Builds Connection2 instances that share one lazily created timestamp set, one default callback
 * and IpManager's stored addresses. Each new connection first gets a ConnectionMonitor, then the
 * caller's non-null state listeners and event subscribers. Connect-event listeners are not added
 * to the connection itself. Instead, a channel-manager listener adds them as interceptors to each
 * channel when it is added and removes them when it is removed.
 */
package app.net.connection;

import app.message.CallbackHolder;
import app.conn.ConnFactory;
import app.conn.Connection2;
import app.connection.ConnectionChannel;
import app.connection2.ConnectionMonitor;
import app.connstate.ConnStateListener;
import app.config.AppEnv;
import app.event.EventSubscriber;
import app.expiry.ExpiringTimestampSet;
import app.expiry.TimestampSource;
import app.net.address.HostAddress;
import app.net.event.ConnectEventListener;
import app.address.AddressProvider2;
import app.tasks.TaskRegistry;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ConnectionRequestFactory implements ConnFactory {

    public static final CallbackHolder.DefaultCallback defaultCallback = new CallbackHolder.DefaultCallback();

    public static TimestampSource connectionPool;

    /**
     * Double-checked lazy creation: the fast path returns without locking, and the second check
     * inside the class lock stops two threads from each building a set. The executor is fetched
     * before locking and is only used if this call creates the set.
     */
    public static TimestampSource getConnectionPool() {
        TimestampSource pool = connectionPool;
        if (pool != null) {
            return pool;
        } else {
            ScheduledExecutorService executor = AppEnv.getConfig().getExecutor();

            synchronized (ConnectionRequestFactory.class) {
                pool = connectionPool;
                if (pool != null) {
                    return pool;
                } else {
                    // Created once per process with a 2-minute duration on the config executor,
                    // then shared by every connection this factory builds.
                    connectionPool = pool = new ExpiringTimestampSet(2L, TimeUnit.MINUTES, executor);
                    return pool;
                }
            }
        }
    }

    @Override
    public Connection2 create(List<ConnStateListener> connectionStateListener, List<EventSubscriber> eventMessages, List<ConnectEventListener> connectEventListeners) {
        // Every connection gets its own AddressProviderImpl, but all of them read the same static
        // IpManager store.
        Connection2 conn = new Connection2(getConnectionPool(), defaultCallback, new AddressProviderImpl());
        conn.addListener(new ConnectionMonitor("Connection"));
        if (connectionStateListener != null) {
            for (ConnStateListener l : connectionStateListener) {
                if (l != null) {
                    conn.addListener(l);
                }
            }
        }

        if (eventMessages != null) {
            for (EventSubscriber e : eventMessages) {
                if (e != null) {
                    conn.addMessage(e);
                }
            }
        }

        // A null list skips the channel hooks entirely; null elements inside the list are skipped
        // on both add and remove.
        if (connectEventListeners != null) {
            conn.getChannelManager().addListener(new TaskRegistry.Listener() {
                @Override
                public void onRemoved(ConnectionChannel channel) {
                    for (ConnectEventListener l : connectEventListeners) {
                        if (l != null) {
                            channel.removeInterceptor(l);
                        }
                    }
                }

                @Override
                public void onAdded(ConnectionChannel channel) {
                    for (ConnectEventListener l : connectEventListeners) {
                        if (l != null) {
                            channel.addInterceptor(l);
                        }
                    }
                }
            });
        }

        return conn;
    }

    public static final class AddressProviderImpl implements AddressProvider2 {
        @Override
        public List<HostAddress> get(String network) {
            // Returns IpManager's cached list for the network type, which is shuffled only when it
            // is first loaded from preferences.
            return IpManager.getAddresses(network);
        }

        @Override
        public boolean isEmpty() {
            return IpManager.isStoreEmpty();
        }
    }
}
