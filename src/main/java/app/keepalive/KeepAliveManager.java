/*
 * Keeps the attached Connection2 alive by watching it in three ways: a once-a-second timer, app
 * foreground events, and an interceptor placed on every channel of the connection.
 * attachConnection tears these down for the previous connection and wires them up for the new one,
 * while release and cleanup undo them. Each path ends in checkConnection. That method either
 * reconnects the whole connection when it has no channels, or schedules a per-channel reconnect
 * for each configured channel id that is missing or inactive. Timeout and handshake-error events
 * take a faster path that closes the affected channel and reconnects it directly.
 */
package app.keepalive;

import android.text.TextUtils;

import app.conn.Connection2;
import app.conn.handshake2.HandshakeErrorEvent;
import app.connection.ConnectionChannel;
import app.conn.handshake2.HandshakeResultEvent;
import app.events.LoginResultEvent;
import app.events2.EventHelper;
import app.events2.EventListener2;
import app.net.address.HostAddress;
import app.net.connect.ConnectCancel;
import app.net.connect.ConnectFail;
import app.net.connect.ConnectSuccess;
import app.net.event.ConnectEventDefaults;
import app.lifecycle.AppForegroundTracker;
import app.lifecycle.ConnectionListener;
import app.net.connection.IpManager;
import app.net.event.ConnectEventListener;
import app.tasks.TaskRegistry;
import app.util.CoreUtils;
import app.util.Log2;

import app.channel3.ChannelConfig;

import scheduling.TimeoutEvent;

import unsigned.UInt64;

import records.FailureRecord;
import records.RequestRecord;
import records.ResponseRecord;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class KeepAliveManager {

    /**
     * Runs the periodic check; the caller supplies it, and nothing here shuts it down.
     */
    public final ScheduledExecutorService scheduler;
    /**
     * Ids of channels that already carry watchdogCallback, guarded by the set's own monitor;
     * because the key is the id, a second channel object whose id is already present does not get
     * the interceptor.
     */
    public final Set<String> pendingChannelIds = new HashSet<>();
    /**
     * Registries that already carry sessionListener, keyed by the decimal text of their hashCode,
     * so two registries with equal hash codes count as one; a hashCode of 12345 gives the id
     * "12345".
     */
    public final Set<String> pendingSessionIds = new HashSet<>();
    /**
     * Despite its name, this holds the foreground/background listener built by
     * createSessionListener, and it is added to and removed from AppForegroundTracker as one
     * instance.
     */
    public final ConnectionListener channelListener = createSessionListener();
    /**
     * The connection being watched, or null when none is attached; it is written only inside the
     * synchronized attachConnection and release, but the watchdog's onEvent reads it without that
     * lock.
     */
    public Connection2 connection;
    /**
     * Guards keepAliveFuture so that cancelling and rescheduling the timer never interleave.
     */
    public final Object lock = new Object();
    /**
     * Handle of the current periodic check; it stays in place after cancellation until the next
     * startKeepAlive replaces it.
     */
    public ScheduledFuture<?> keepAliveFuture;
    /**
     * Despite its name, this holds the registry listener from createChannelListener, which keeps
     * channel registration in step with channels added to or removed from the registry.
     */
    public final TaskRegistry.Listener sessionListener = createChannelListener();
    /**
     * One shared interceptor instance for every channel, so removeInterceptor with this same
     * object detaches what registerChannel attached.
     */
    public final ConnectEventListener watchdogCallback = createWatchdogListener();

    public KeepAliveManager(ScheduledExecutorService scheduler) {
        this.scheduler = scheduler;
    }

    // 当前的连接connection
    // 如果当前的connection是null返回
    // 如果当前的connection已经shutdown了返回
    // 如果当前的connection没有保活的channel
    //  发起一次重连后返回
    // 遍历现在保活的channel
    //  跳过IpManager.hasAddresses的channel
    //  从连接中拿到对应的channel，不存在或不活跃就重连

    public final synchronized void checkConnection() {
        Connection2 conn = connection;
        if (conn == null) {
            return;
        }
        if (conn.isShutdown()) {
            return;
        }
        // When there are no channels at all, the whole connection is re-established with its
        // stored parameter; when getParam returns null, nothing is attempted and the per-channel
        // loop is skipped too.
        if (!conn.hasChannels()) {
            UInt64 param = conn.getParam();
            if (param != null) {
                Log2.debug("KeepConnectionActive", "all channels are inactive, now try to reconnect");
                conn.connect(param);
            }
            return;
        }

        Map<String, ConnectionChannel> channels = conn.getChannelManager().getAllTasks();
        // The ids to check come from the configured channel factories, not from the channels
        // present, so a configured channel that is absent from the registry gets reconnected just
        // like an inactive one.
        Set<String> required = ChannelConfig.getFactories().keySet();
        for (String channelId : required) {
            if (TextUtils.isEmpty(channelId)) {
                continue;
            }
            ConnectionChannel channel = channels.get(channelId);
            if (channel == null || !channel.isActive()) {
                // Types that IpManager has no addresses for are skipped: there is nothing to
                // reconnect to.
                if (IpManager.hasNoAddresses(channelId)) {
                    continue;
                }
                Log2.debug("KeepConnectionActive",
                        String.format("%s channel is inactive, now reconnect", channelId)
                );
                // Only this channel id is reconnected; healthy channels are left alone.
                conn.scheduleReconnect(channelId);
            }
        }
    }

    public final void registerChannel(ConnectionChannel channel) {
        String channelId = channel.getId();
        // Check and add happen under one lock, so concurrent calls for the same id attach the
        // interceptor only once; the interceptor itself is attached outside the lock.
        synchronized (pendingChannelIds) {
            if (pendingChannelIds.contains(channelId)) {
                return;
            }
            pendingChannelIds.add(channelId);
        }
        channel.addInterceptor(watchdogCallback);
    }

    // 每秒执行一下checkConnection
    public final void startKeepAlive() {
        synchronized (lock) {
            // Any earlier timer is cancelled first, so repeated calls still leave a single
            // periodic check; the first run comes one second after scheduling.
            CoreUtils.cancelQuietly(keepAliveFuture);
            keepAliveFuture = scheduler.scheduleAtFixedRate(
                    () -> checkConnection(),
                    1,
                    1,
                    TimeUnit.SECONDS
            );
        }
    }

    public final void registerSession(TaskRegistry registry) {
        int hashCode = registry.hashCode();
        String sessionId = String.valueOf(hashCode);
        // As with channels, a registry that is already recorded is not given a second listener.
        synchronized (pendingSessionIds) {
            if (pendingSessionIds.contains(sessionId)) {
                return;
            }
            pendingSessionIds.add(sessionId);
        }
        registry.addListener(sessionListener);
    }

    public final void registerChannels(Collection<ConnectionChannel> channels) {
        for (ConnectionChannel channel : channels) {
            // Null entries are skipped instead of failing the whole batch.
            if (channel == null) {
                continue;
            }
            registerChannel(channel);
        }
    }

    public synchronized void release() {
        Connection2 conn = connection;
        if (conn == null) {
            return;
        }
        // The field is cleared before teardown, so the watchdog, which reads it without the lock,
        // stops acting on this connection; a second call finds null and returns.
        connection = null;
        cleanup(conn);
    }

    public final void cleanup(Connection2 conn) {
        TaskRegistry channelManager = conn.getChannelManager();
        Collection<ConnectionChannel> channels = channelManager.getAllTasks().values();
        // The registry listener goes first, so channels added during teardown no longer reach
        // registerChannel; then the interceptors, the timer and the foreground subscription are
        // removed.
        unregisterSession(channelManager);
        unregisterChannels(channels);
        cancelKeepAlive();
        unsubscribe();
    }

    public final void cancelKeepAlive() {
        synchronized (lock) {
            // Shares lock with startKeepAlive, so a cancel cannot slip between another thread's
            // cancel and reschedule.
            CoreUtils.cancelQuietly(keepAliveFuture);
        }
    }

    public final void unregisterChannel(ConnectionChannel channel) {
        String channelId = channel.getId();
        // Removing the id afterwards lets a later registerChannel for the same id attach the
        // interceptor again.
        channel.removeInterceptor(watchdogCallback);
        synchronized (pendingChannelIds) {
            pendingChannelIds.remove(channelId);
        }
    }

    public final void unregisterSession(TaskRegistry registry) {
        int hashCode = registry.hashCode();
        String sessionId = String.valueOf(hashCode);
        // The id is derived from hashCode exactly as in registerSession, so the entry that
        // registerSession added is the one removed.
        registry.removeListener(sessionListener);
        synchronized (pendingSessionIds) {
            pendingSessionIds.remove(sessionId);
        }
    }

    public final void unregisterChannels(Collection<ConnectionChannel> channels) {
        for (ConnectionChannel channel : channels) {
            if (channel == null) {
                continue;
            }
            channel.removeInterceptor(watchdogCallback);
        }
        // Every id is cleared, not only those of the given channels; cleanup passes all channels
        // of the connection here, so the set ends up empty.
        synchronized (pendingChannelIds) {
            pendingChannelIds.clear();
        }
    }

    public synchronized void attachConnection(Connection2 newConnection) {
        Connection2 oldConnection = connection;
        // Attaching the same connection again does nothing, so its listeners and timer are not
        // doubled.
        if (oldConnection == newConnection) {
            return;
        }
        if (oldConnection != null) {
            // The previous connection's listener, interceptors, timer and subscription are removed
            // before the new one is wired.
            cleanup(oldConnection);
        }
        connection = newConnection;
        TaskRegistry registry = newConnection.getChannelManager();
        Collection<ConnectionChannel> channels = registry.getAllTasks().values();
        // A channel that appears in the snapshot and is also reported through the registry
        // listener is registered only once, because registerChannel checks its id.
        registerSession(registry);
        registerChannels(channels);
        // startKeepAlive replaces any timer still running.
        startKeepAlive();
        subscribe();
    }

    public final TaskRegistry.Listener createChannelListener() {
        return new TaskRegistry.Listener() {
            @Override
            public void onRemoved(ConnectionChannel channel) {
                unregisterChannel(channel);
            }

            @Override
            public void onAdded(ConnectionChannel channel) {
                registerChannel(channel);
            }
        };
    }

    public final ConnectEventListener createWatchdogListener() {
        return new ConnectEventListener() {
            @Override
            public void onError(RequestRecord error) {
                // Any error a channel reports triggers an immediate check on the reporting thread,
                // which waits for this object's monitor just as the timer does.
                checkConnection();
            }

            // The remaining callbacks only pass events on through EventHelper or
            // ConnectEventDefaults and take no keep-alive action.
            @Override
            public void onReport(FailureRecord record) {
                EventHelper.sendReport(this, record);
            }

            @Override
            public void onState(ResponseRecord record) {
                EventHelper.sendState(this, record);
            }

            @Override
            public void onConnectStart(HostAddress address) {
                ConnectEventDefaults.onConnectStart(this, address);
            }

            @Override
            public void onConnectSuccess(ConnectSuccess success) {
                ConnectEventDefaults.onConnectSuccess(this, success);
            }

            @Override
            public void onConnectFail(ConnectFail fail) {
                ConnectEventDefaults.onConnectFail(this, fail);
            }

            @Override
            public void onRequestStart(LoginResultEvent event) {
                ConnectEventDefaults.onRequestStart(this, event);
            }

            @Override
            public void onConnectionAcquired(long cost, HostAddress address) {
                ConnectEventDefaults.onConnectionAcquired(this, cost, address);
            }

            @Override
            public void onRequestEnd(LoginResultEvent event) {
                ConnectEventDefaults.onRequestEnd(this, event);
            }

            @Override
            public void onConnectionReleased(long cost, HostAddress address) {
                ConnectEventDefaults.onConnectionReleased(this, cost, address);
            }

            @Override
            public void onResponseStart(HandshakeResultEvent event) {
                ConnectEventDefaults.onResponseStart(this, event);
            }

            @Override
            public void onConnectionIdle(long cost, HostAddress address) {
                ConnectEventDefaults.onConnectionIdle(this, cost, address);
            }

            @Override
            public void onResponseEnd(HandshakeResultEvent event) {
                ConnectEventDefaults.onResponseEnd(this, event);
            }

            @Override
            public void onConnectCancel(ConnectCancel cancel) {
                ConnectEventDefaults.onConnectCancel(this, cancel);
            }

            @Override
            public void onEvent(Object event) {
                String channelId;
                // Only timeout and handshake-error events are acted on; both carry the id of the
                // affected channel in their type field.
                boolean trigger = event instanceof TimeoutEvent;
                trigger |= event instanceof HandshakeErrorEvent;
                if (!trigger) return;
                if (event instanceof TimeoutEvent) {
                    channelId = ((TimeoutEvent) event).type;
                } else {
                    channelId = ((HandshakeErrorEvent) event).type;
                }
                Connection2 conn = connection;
                // Once the connection is detached or shut down, nothing is done.
                if (conn == null || conn.isShutdown()) return;
                Log2.verbose("KeepConnectionActive", String.format("❗️❗️ watch event: %s, close and try reconnect %s ...", event, channelId));
                // The channel is taken out of the registry before it is closed, so the periodic
                // check treats its id as missing even if the close or reconnect below does not
                // happen.
                ConnectionChannel removedTask = conn.getChannelManager().removeTask(channelId);
                // If no channel was registered under this id, or it is already inactive, nothing
                // is closed or scheduled here; the next periodic check reconnects the id unless
                // IpManager has no addresses for it.
                if (removedTask != null && removedTask.isActive()) {
                    String finalChannelId = channelId;
                    // The id comparison ignores case, so "QUIC" takes this path too.
                    if ("quic".equalsIgnoreCase(channelId)) {
                        // 等quic通道关闭回调后再重连
                        removedTask.addObserver(new EventListener2() {
                            @Override
                            public void onError(RequestRecord error) {
                                // Each error the removed channel reports schedules a reconnect for
                                // the same id.
                                conn.scheduleReconnect(finalChannelId);
                            }

                            @Override
                            public void onReport(FailureRecord record) {
                                EventHelper.sendReport(this, record);
                            }

                            @Override
                            public void onState(ResponseRecord record) {
                                EventHelper.sendState(this, record);
                            }

                            @Override
                            public void onEvent(Object event) {
                                EventHelper.sendEvent(this, event);
                            }
                        });
                        removedTask.close();
                    } else {
                        // Other channel types are closed and reconnected at once, without waiting
                        // for any callback.
                        removedTask.close();
                        conn.scheduleReconnect(finalChannelId);
                    }

                }
            }
        };
    }

    public final ConnectionListener createSessionListener() {
        return new ConnectionListener() {
            @Override
            public void onBackground() {
            }

            @Override
            public void onForeground() {
                // Returning to the foreground runs a check at once instead of waiting for the next
                // timer tick; going to the background does nothing.
                checkConnection();
            }
        };
    }

    // 订阅一下前后台的切换
    public final void subscribe() {
        AppForegroundTracker tracker = AppForegroundTracker.getInstance();
        // Adds the same channelListener instance that unsubscribe later removes.
        tracker.addListener(channelListener);
    }

    // 取消前后台的切换
    public final void unsubscribe() {
        AppForegroundTracker tracker = AppForegroundTracker.getInstance();
        tracker.removeListener(channelListener);
    }

}
