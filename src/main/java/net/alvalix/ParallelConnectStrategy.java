/*
 * Opens connection channels by racing every address of a channel type on a shared thread pool and
 * keeping the first that opens. connect checks the type, reports its address list, and fails at
 * once when there is no network or no address. Otherwise it submits one ConnectTask per address,
 * whose listener callbacks count down a shared counter and pick the winner. connectingTypes tracks
 * which types of the current round are still outstanding. When the last one is removed, collected
 * failures or cancellations are flushed to the Connection2 in one callback, and most shared state
 * changes happen under the strategy's monitor, which pool-thread callbacks also take.
 */
package net.alvalix;

import address.AddressProvider;
import app.channel3.ChannelConfig;
import app.channel3.ChannelFactory;
import app.channel2.Channel2;
import app.conn.Connection2;
import app.connection.ConnectionChannel;
import app.config.AppEnv;
import app.config.ClientConfig;
import app.net.address.HostAddress;
import app.net.connect.AddressBatch;
import app.net.connect.ConnectCancel;
import app.net.connect.ConnectFail;
import app.net.connect.ConnectFailureBatch;
import app.net.connect.ConnectReport;
import app.net.connect.ConnectSuccess;
import app.network3.NetworkUtils;
import app.tasks.TaskRegistry;
import app.util.CoreUtils;
import app.util.Log2;
import thread.pool.ExecutorRegistry;
import thread.pool.ObservableThreadPoolExecutor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import tech.fenmeria.comm.conn.core.InkeConnException;

import unsigned.UInt64;

/**
 * 并行连接
 */
public class ParallelConnectStrategy implements ConnectStrategy {

    /** default no connect type. */
    public volatile Set<String> connectingTypes = null;

    /** 正在连接的集合 */
    public final ConcurrentHashMap<String, Boolean> connecting = new ConcurrentHashMap<>();

    /** 连接是否取消 */
    public final AtomicBoolean cancelled = new AtomicBoolean(false);

    /** 连接失败的记录 */
    public final CopyOnWriteArrayList<ConnectFail> failures = new CopyOnWriteArrayList<>();

    /** 被取消的连接记录 */
    public final CopyOnWriteArrayList<ConnectCancel> cancelledAttempts = new CopyOnWriteArrayList<>();

    /** 地址提供 */
    public final AddressProvider addressProvider;

    public ParallelConnectStrategy(AddressProvider addressProvider) {
        this.addressProvider = addressProvider;
    }

    /**
     * Reads the strategy-wide flag set by cancel(); this is distinct from the per-attempt flag
     * that connect shares among one type's ConnectTasks.
     */
    public final boolean isCancelled() {
        return cancelled.get();
    }

    public final List<HostAddress> getAddresses(String type) {
        return addressProvider.lookup(type, 4);
    }

    /**
     * True while a round is open: connectingTypes is created by connectAll, or by connect when its
     * type is the only enabled one, and set back to null by flush, reset or removal of the last
     * type.
     */
    @Override
    public synchronized boolean isConnecting() {
        return connectingTypes != null;
    }

    @Override
    public synchronized Set<String> getConnectingTypes() {
        // Returns a copy, so callers neither see later changes nor mutate the live set.
        return connectingTypes != null ? new HashSet<>(connectingTypes) : new HashSet<>();
    }

    /**
     * reset does not clear this flag. Once set, connect and connectAll return at their first
     * check, and open or failure callbacks still running treat their address as user-cancelled.
     */
    @Override
    public void cancel() {
        cancelled.set(true);
    }

    @Override
    public synchronized void connect(Connection2 conn, UInt64 globalMask, String type) {
        // Guards run in a fixed order: strategy cancelled, type already racing, live channel of
        // this type present, no factory for the type. Only the last two drop the type from the
        // round.
        if (isCancelled()) {
            Log2.debug("ParallelConnectStrategy", String.format("connect %s is cancelled", type));
            return;
        }
        if (isConnecting(type)) {
            Log2.debug("ParallelConnectStrategy", String.format("connect %s is connecting, so cancel", type));
            return;
        }
        // Dropping the type lets the round end: if it was the last outstanding type, finish
        // flushes collected failures or cancellations to conn.
        if (hasActiveChannel(conn, type)) {
            Log2.debug("ParallelConnectStrategy", String.format("has %s type channel, so cancel this connecting", type));
            removeConnectingType(type, () -> finish(conn));
            return;
        }
        ChannelFactory factory = ChannelConfig.getChannelAssembler(type);
        if (factory == null) {
            Log2.info("ParallelConnectStrategy", String.format("no channel factory, connect %s failed", type));
            removeConnectingType(type, () -> finish(conn));
            return;
        }
        // Direct calls outside connectAll find connectingTypes null, and a round is opened only if
        // this type is the sole enabled one. Example: enabled {A} and connect("A") opens round
        // {A}. Enabled {A, B} leaves it null, so runIfTypeConnecting records no failures and
        // removeConnectingType never triggers a flush.
        if (connectingTypes == null) {
            Set<String> enableTypes = ChannelConfig.getTypes();
            if (enableTypes.contains(type) && enableTypes.size() == 1) {
                CopyOnWriteArraySet<String> set = new CopyOnWriteArraySet<>();
                set.add(type);
                connectingTypes = set;
            }
        }
        ClientConfig params = AppEnv.getConfig();
        List<HostAddress> addresses = getAddresses(type);
        // The address list is reported before any network check, so conn receives it even when it
        // is empty or the attempt is about to fail.
        notifyAddresses(conn, type, addresses);
        boolean connected = CoreUtils.isNetworkConnected(AppEnv.getContext());
        // Without network no task is started: each address, or one empty placeholder when there
        // are none, fails with NoNetWorkException and cost 0.
        if (!connected) {
            //net is not available, so fail now.
            Log2.warn("ParallelConnectStrategy", String.format("网络未连接, connect %s failed", type));
            if (addresses.isEmpty()) {
                ConnectFail failure = new ConnectFail(type, HostAddress.emptyAddress,
                        new InkeConnException.NoNetWorkException(), 0);
                // Failures are recorded into the round before the type is removed, so a flush
                // triggered by removing the last type includes them. The per-type batch is sent
                // afterwards whether or not the type was in a round.
                runIfTypeConnecting(type, () -> addPendingFailure(failure));
                removeConnectingType(type, () -> finishAfterNoNetwork(conn));
                notifyFailedChannel(conn, type, failure);
            } else {
                List<ConnectFail> failuresNow = new ArrayList<>();
                for (HostAddress address : addresses) {
                    InkeConnException exp = new InkeConnException.NoNetWorkException();
                    ConnectFail failure = new ConnectFail(type, address, exp, 0);
                    failuresNow.add(failure);
                    runIfTypeConnecting(type, () -> addAddressFailure(failure));
                }
                removeConnectingType(type, () -> finishAfterAddressFailures(conn));
                notifyAddressFailures(conn, type, failuresNow);
            }
            return;
        }
        // With network but no addresses, the type fails at once with InvalidConnAddressException,
        // recorded and flushed in the same order as the no-network case.
        if (addresses.isEmpty()) {
            //no address, so fail now.
            Log2.warn("ParallelConnectStrategy", String.format("empty addresses, connect %s failed", type));
            ConnectFail failure = new ConnectFail(type, HostAddress.emptyAddress,
                    new InkeConnException.InvalidConnAddressException("empty addresses"), 0);
            runIfTypeConnecting(type, () -> addInvalidFailure(failure));
            removeConnectingType(type, () -> finishAfterEmptyAddress(conn));
            notifyFailedChannel(conn, type, failure);
            return;
        }
        // count starts at the number of addresses; each callback that does not return early
        // decrements it, and the one reaching 0 ends the race. Example: with 3 addresses, one
        // fails (count 2) and one opens (wins, flag set), so the third's failure is then ignored.
        AtomicInteger count = new AtomicInteger(addresses.size());
        AtomicBoolean cancelled = new AtomicBoolean(false);
        ObservableThreadPoolExecutor pool = ExecutorRegistry.executor.get();
        Log2.warn("ParallelConnectStrategy", String.format("[%s] ready to connect -> %s", type, addresses));
        // The per-type flag is set before submitting, so later connect calls for this type are
        // rejected until a callback sets it back to false.
        connecting.put(type, true);
        for (HostAddress address : addresses) {
            pool.submit(new ConnectTask(this, factory, params, address, globalMask, conn, cancelled, count, type));
        }
    }

    @Override
    public synchronized void connectAll(Connection2 conn, UInt64 globalMask) {
        //before first connect, maybe cancelled.
        if (isCancelled()) {
            return;
        }
        //fast check
        if (isConnecting()) {
            return;
        }
        Set<String> types = ChannelConfig.getFactories().keySet();
        if (types.isEmpty()) {
            return;
        }
        Log2.debug("ParallelConnectStrategy", String.format("to connect all: %s", types));
        connectingTypes = new HashSet<>(types);
        for (String type : types) {
            //on connect already check isConnecting(type), so only need check once.
            connect(conn, globalMask, type);
        }
    }

    private void connectAddress(ChannelFactory factory, ClientConfig params, HostAddress address, UInt64 globalMask,
                                             Connection2 conn, AtomicBoolean cancelled, AtomicInteger count, String type) {
        // The channel is built from the factory with the connection's ping command and a reference
        // to conn.getCmd. Callbacks arrive on whatever thread the channel uses, so each takes the
        // strategy's monitor before changing shared lists.
        ConnectionChannel channel = factory.createChannel(params, address, globalMask, conn.getPingCmd(), conn::getCmd);
        Log2.warn("ParallelConnectStrategy", String.format("[%s] start to connect -> %s", channel.getId(), address));
        channel.open(new Channel2.Listener2() {
            @Override
            public void onOpen(long cost) {
                Log2.warn("ParallelConnectStrategy", String.format("[%s] connect success -> %s", channel.getId(), address));
                // The first success wins through compareAndSet and, by short-circuit, leaves count
                // untouched. A later success decrements count and counts as a win only if it was
                // the last outstanding address.
                boolean win = cancelled.compareAndSet(false, true)
                        || count.decrementAndGet() <= 0;
                synchronized (ParallelConnectStrategy.this) {
                    // After cancel(), even a winning channel is closed and logged as a
                    // cancellation; only a winner removes the type, flushing cancellations with
                    // isFlushAll true.
                    if (isCancelled()) {
                        channel.close();
                        runIfNotCancelled(ParallelConnectStrategy.this, () -> addCloseCancel(type, address, cost));
                        if (win) {
                            removeAndRun(ParallelConnectStrategy.this, type, () -> flushAll(conn));
                        }
                        // if cancelled, cannot do anything else.
                        return;
                    }
                    // registerChannel must run before reset, because its success callback needs
                    // the type still in connectingTypes. reset then ends the round for every type,
                    // so later callbacks of other types record and flush nothing.
                    if (win) {
                        getConnectingMap(ParallelConnectStrategy.this).put(type, false);
                        ConnectSuccess success = new ConnectSuccess(type, address, cost);
                        registerChannelOf(ParallelConnectStrategy.this, conn, channel, success);
                        notifyChannelPoolOf(ParallelConnectStrategy.this, conn, type, success, getFailures(ParallelConnectStrategy.this));
                        resetOf(ParallelConnectStrategy.this);
                    } else {
                        // A success that lost the race and was not the last report closes its
                        // channel.
                        channel.close();
                        Log2.warn("ParallelConnectStrategy", String.format("[%s] connection canceled: because already has faster one -> %s", channel.getId(), address));
                    }
                }
            }

            @Override
            public void onText(long cost, String msg) {
                // A text message during opening counts as a cancellation of this address. The last
                // address to report removes the type and flushes, passing the strategy-wide cancel
                // state as isFlushAll.
                Log2.warn("ParallelConnectStrategy", String.format("[%s] connect cancel -> %s", channel.getId(), address));
                // After a winner, both text and failure callbacks return here without recording
                // anything or decrementing count.
                if (cancelled.get()) {
                    return;
                }
                synchronized (ParallelConnectStrategy.this) {
                    runIfNotCancelled(ParallelConnectStrategy.this, () -> addCancelledAttempt(type, address, msg, cost));
                    if (count.decrementAndGet() <= 0) {
                        getConnectingMap(ParallelConnectStrategy.this).put(type, false);
                        removeAndRun(ParallelConnectStrategy.this, type, () -> flushCancelled(conn));
                    }
                }
            }

            @Override
            public void onFailure(long cost, Exception e) {
                Log2.warn("ParallelConnectStrategy", String.format("[%s] connect failed -> %s", channel.getId(), address));
                if (cancelled.get()) {
                    return;
                }
                // The cancel state is read and count decremented before taking the lock; both are
                // atomic, so exactly one callback sees count reach 0.
                boolean isFlushAll = isCancelled();
                boolean needFlush = count.decrementAndGet() <= 0;
                synchronized (ParallelConnectStrategy.this) {
                    if (isFlushAll) {
                        runIfNotCancelled(ParallelConnectStrategy.this, () -> addUserCancelFailure(type, address, e, cost));
                    } else {
                        // notNetwork is true when both checks report the network up; the cause is
                        // then wrapped as a plain InkeConnException, otherwise as
                        // NoNetWorkException.
                        boolean notNetwork = CoreUtils.isNetworkConnected(AppEnv.getContext()) && NetworkUtils.isNetworkAvailable(AppEnv.getContext());
                        ConnectFail failure = new ConnectFail(type, address,
                                notNetwork ? new InkeConnException(e) : new InkeConnException.NoNetWorkException(e), cost);
                        runIfNotCancelled(ParallelConnectStrategy.this, () -> addFailure(failure));
                    }
                    // The last reporter clears the racing flag and sends this type's failures,
                    // filtered from the shared list. It then removes the type, which flushes only
                    // if no other type is still outstanding.
                    if (needFlush) {
                        getConnectingMap(ParallelConnectStrategy.this).put(type, false);
                        notifyFailuresOf(ParallelConnectStrategy.this, conn, type, getFailures(ParallelConnectStrategy.this));
                        removeAndRun(ParallelConnectStrategy.this, type, () -> flushPending(conn, isFlushAll));
                    }
                }
            }

            private void addCancelledAttempt(String type1, HostAddress address1, String msg, long cost1) {
                getCancelledAttempts(ParallelConnectStrategy.this).add(new ConnectCancel(type1, address1, msg, cost1));
            }

            private void flushCancelled(Connection2 conn1) {
                flushOf(ParallelConnectStrategy.this, conn1, isCancelled());
            }

            // A failure after cancel() is stored as a cancellation carrying the exception's text,
            // not as a failure.
            private void addUserCancelFailure(String type1, HostAddress address1, Exception e1, long cost1) {
                getCancelledAttempts(ParallelConnectStrategy.this).add(new ConnectCancel(type1, address1, "user cancel: original exp=" + e1, cost1));
            }

            private void addFailure(ConnectFail failure) {
                getFailures(ParallelConnectStrategy.this).add(failure);
            }

            private void flushPending(Connection2 conn1, boolean isFlushAll1) {
                flushOf(ParallelConnectStrategy.this, conn1, isFlushAll1);
            }

            private void addCloseCancel(String type1, HostAddress address1, long cost1) {
                getCancelledAttempts(ParallelConnectStrategy.this).add(new ConnectCancel(type1, address1, "user cancel: close channel", cost1));
            }

            private void flushAll(Connection2 conn1) {
                flushOf(ParallelConnectStrategy.this, conn1, true);
            }
        });
    }

    /**
     * Keeps only non-null failures of the given type; onFailureBatch is called even when nothing
     * matches, with an empty list.
     */
    public final synchronized void notifyFailedChannel(Connection2 conn, String type, ConnectFail... failures) {
        ConnectFailureBatch batch = new ConnectFailureBatch();
        batch.label = type;
        batch.failures = new ArrayList<>();
        for (ConnectFail failure : failures) {
            if (failure != null && type.equals(failure.type)) {
                batch.failures.add(failure);
            }
        }
        conn.onFailureBatch(batch);
    }

    /**
     * List form of notifyFailedChannel with the same filtering; the list passed in may hold
     * failures of every type.
     */
    public final synchronized void notifyAddressFailures(Connection2 conn, String type, List<ConnectFail> failures) {
        ConnectFailureBatch batch = new ConnectFailureBatch();
        batch.label = type;
        batch.failures = new ArrayList<>();
        for (ConnectFail failure : failures) {
            if (failure != null && type.equals(failure.type)) {
                batch.failures.add(failure);
            }
        }
        conn.onFailureBatch(batch);
    }

    /**
     * Not synchronized, and hands the provider's list itself to conn.
     */
    public final void notifyAddresses(Connection2 conn, String type, List<HostAddress> addresses) {
        AddressBatch batch = new AddressBatch();
        batch.addresses = addresses;
        batch.label = type;
        conn.onAddressBatch(batch);
    }

    /**
     * The report carries the success and only this type's failures.
     */
    public final synchronized void notifyChannelPool(Connection2 conn, String type, ConnectSuccess success, List<ConnectFail> failures) {
        ConnectReport report = new ConnectReport();
        report.label = type;
        report.success = success;
        report.failures = new ArrayList<>();
        for (ConnectFail failure : failures) {
            if (failure != null && type.equals(failure.type)) {
                report.failures.add(failure);
            }
        }
        conn.onConnectReport(report);
    }

    /**
     * A type counts as connected only if the channel manager holds a task for it and that task is
     * active.
     */
    public final boolean hasActiveChannel(Connection2 conn, String type) {
        TaskRegistry pool = conn.getChannelManager();
        ConnectionChannel task = pool.getTask(type);
        return task != null && task.isActive();
    }

    /**
     * An already active channel of the type keeps precedence: the new one is closed and no success
     * is sent. Otherwise addTask stores the new channel and returns the one it replaced, which is
     * closed if active. Success is sent only while the type is still in the round.
     */
    public final synchronized void registerChannel(Connection2 conn, ConnectionChannel channel, ConnectSuccess success) {
        TaskRegistry pool = conn.getChannelManager();
        String type = channel.getType();
        // task exist and not closed, so ignore this channel and close channel
        ConnectionChannel exist = pool.getTask(type);
        if (exist != null && exist.isActive()) {
            channel.close();
            Log2.warn("ParallelConnectStrategy", String.format("channel pool has active %s channel, so close newer %s", type, channel.getId()));
        } else {
            ConnectionChannel old = pool.addTask(channel);
            if (old != null && old.isActive()) {
                old.close();
            }
            runIfTypeConnecting(type, () -> sendChannel(conn, success));
        }
    }

    /**
     * Passes a snapshot of every recorded failure, all types included, so later clears do not
     * change what conn received.
     */
    private void sendChannel(Connection2 conn, ConnectSuccess success) {
        // success, so send channel success and failures.
        conn.onConnectSuccess(success, new ArrayList<>(failures));
    }

    private void addPendingFailure(ConnectFail failure) {
        failures.add(failure);
    }

    private void finishAfterNoNetwork(Connection2 conn) {
        finish(conn);
    }

    private void finishAfterAddressFailures(Connection2 conn) {
        finish(conn);
    }

    private void addAddressFailure(ConnectFail failure) {
        failures.add(failure);
    }

    private void addInvalidFailure(ConnectFail failure) {
        failures.add(failure);
    }

    private void finishAfterEmptyAddress(Connection2 conn) {
        finish(conn);
    }

    /**
     * Runs after only when this call removes the last outstanding type, and it runs while the
     * monitor is held. Example: from set {A, B}, removing A does nothing more; removing B sets
     * connectingTypes to null and runs after. A null set or an absent type runs nothing.
     */
    public final synchronized void removeConnectingType(String type, Runnable after) {
        Runnable run = null;
        Set<String> set = connectingTypes;
        if (set != null) {
            boolean isEmpty = false;
            if (set.remove(type) && set.isEmpty()) {
                connectingTypes = null;
                isEmpty = true;
            }
            if (isEmpty) {
                run = after;
            }
        }
        if (run != null) {
            run.run();
        }
    }

    /**
     * The listener reaches this through runIfNotCancelled, which therefore checks only that a
     * round is open, not the cancel flag.
     */
    public final synchronized void runIfConnecting(Runnable runnable) {
        if (connectingTypes != null) {
            runnable.run();
        }
    }

    /**
     * Skips types already removed from the round, and every type when no round exists.
     */
    public final synchronized void runIfTypeConnecting(String type, Runnable runnable) {
        if (connectingTypes != null && connectingTypes.contains(type)) {
            runnable.run();
        }
    }

    /**
     * A non-cancel flush: failures take priority over cancellations.
     */
    public final synchronized void finish(Connection2 conn) {
        //when finish, reset connecting types to null
        flush(conn, false);
    }

    /**
     * Clears connectingTypes first, so the round is over whatever gets reported. With isFlushAll
     * only cancellations are reported and failures stay listed; otherwise failures are reported if
     * any, and cancellations only when there are none. Example: 2 failures and 1 cancellation give
     * onConnectFailed with 2, and the cancellation is kept for a later flush.
     */
    public final synchronized void flush(Connection2 conn,boolean isFlushAll) {
        connectingTypes = null;
        CopyOnWriteArrayList<ConnectFail> failuresNow = failures;
        CopyOnWriteArrayList<ConnectCancel> cancelAttempts= cancelledAttempts;
        if (isFlushAll) {
            if (!cancelAttempts.isEmpty()) {
                reportCancelledAttempts(conn, cancelAttempts);
            }
            return;
        }
        if (failuresNow.isEmpty() && !cancelAttempts.isEmpty()) {
            reportCancelledAttempts(conn, cancelAttempts);
        } else if (!failuresNow.isEmpty()) {
            reportFailures(conn, failuresNow);
        }
    }

    /**
     * Copies, then clears the shared list before calling conn, so the callback gets a stable list
     * and the next round starts empty.
     */
    public final void reportFailures(Connection2 conn, List<ConnectFail> failuresNow) {
        ArrayList<ConnectFail> list = new ArrayList<>(failuresNow);
        failuresNow.clear();
        conn.onConnectFailed(list);
    }

    public final void reportCancelledAttempts(Connection2 conn, List<ConnectCancel> cancelAttempts) {
        ArrayList<ConnectCancel> list = new ArrayList<>(cancelAttempts);
        cancelAttempts.clear();
        conn.onConnectCancel(list);
    }

    /**
     * Ends the round and drops recorded failures and cancellations; the cancel flag and the
     * per-type racing flags are left unchanged.
     */
    public final synchronized void reset() {
        connectingTypes = null;
        failures.clear();
        cancelledAttempts.clear();
    }

    /**
     * A type never started has no entry and counts as not racing.
     */
    public synchronized boolean isConnecting(String type) {
        Boolean connect = connecting.get(type);
        return connect != null ? connect : false;
    }

    /**
     * Static bridges let ConnectTask and the anonymous listener reach this instance; each forwards
     * to the matching instance method or field.
     */
    public static void runConnect(ParallelConnectStrategy task, ChannelFactory factory, ClientConfig params, HostAddress address, UInt64 globalMask,
                           Connection2 conn, AtomicBoolean cancelledNow, AtomicInteger count, String type) {
        task.connectAddress(factory, params, address, globalMask, conn, cancelledNow, count, type);
    }

    public static boolean cancelledOf(ParallelConnectStrategy strategy) {
        return strategy.isCancelled();
    }

    /**
     * Forwards to runIfConnecting, so it tests for an open round, not isCancelled().
     */
    public static void runIfNotCancelled(ParallelConnectStrategy strategy, Runnable runnable) {
        strategy.runIfConnecting(runnable);
    }

    public static CopyOnWriteArrayList getCancelledAttempts(ParallelConnectStrategy strategy) {
        return strategy.cancelledAttempts;
    }

    public static ConcurrentHashMap getConnectingMap(ParallelConnectStrategy strategy) {
        return strategy.connecting;
    }

    public static void removeAndRun(ParallelConnectStrategy strategy, String type, Runnable after) {
        strategy.removeConnectingType(type, after);
    }

    public static CopyOnWriteArrayList getFailures(ParallelConnectStrategy strategy) {
        return strategy.failures;
    }

    public static void notifyFailuresOf(ParallelConnectStrategy strategy, Connection2 conn, String type, List failuresNow) {
        strategy.notifyAddressFailures(conn, type, failuresNow);
    }

    public static void registerChannelOf(ParallelConnectStrategy strategy, Connection2 conn, ConnectionChannel channel, ConnectSuccess success) {
        strategy.registerChannel(conn, channel, success);
    }

    public static void notifyChannelPoolOf(ParallelConnectStrategy strategy, Connection2 conn, String type, ConnectSuccess success, List failuresNow) {
        strategy.notifyChannelPool(conn, type, success, failuresNow);
    }

    public static void resetOf(ParallelConnectStrategy strategy) {
        strategy.reset();
    }

    public static void flushOf(ParallelConnectStrategy strategy, Connection2 conn1, boolean isFlushAll) {
        strategy.flush(conn1, isFlushAll);
    }
}
