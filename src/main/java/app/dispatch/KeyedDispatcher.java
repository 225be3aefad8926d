/*
 * Runs connect or reconnect actions on a connection through per-key Backoff gates, all built from
 * the same limit, rate and burst settings. Each dispatch looks up or creates the gate for its key
 * in a concurrent map and hands it the executor and an action. Tagged dispatches use the token as
 * the key, while dispatchDefault uses one fixed key that every default dispatch shares. Gates stay
 * in the map for the dispatcher's lifetime, and cancel only resets them.
 */
package app.dispatch;

import app.conn.Connection2;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;

import scheduling.Backoff;

import unsigned.UInt64;

public class KeyedDispatcher implements Dispatcher2 {
    public final int limit;
    public final float rate;
    public final int burst;
    public final ConcurrentHashMap<String, Backoff> gates;
    public final ScheduledExecutorService executor;

    public KeyedDispatcher(ScheduledExecutorService executor, int limit, float rate, int burst) {
        this.limit = limit;
        this.rate = rate;
        this.burst = burst;
        this.gates = new ConcurrentHashMap<>();
        this.executor = executor;
    }

    /**
     * Calls connect with the connection's current param, and does nothing when the param is null.
     */
    public static void cancelDefault(Connection2 connection) {
        UInt64 param = connection.getParam();
        if (param != null) {
            connection.connect(param);
        }
    }

    /**
     * Like cancelDefault, but calls reconnect with the param and the token; a null param skips the
     * call.
     */
    public static void cancelTagged(Connection2 connection, String token) {
        UInt64 param = connection.getParam();
        if (param != null) {
            connection.reconnect(param, token);
        }
    }

    @Override
    public void dispatch(final Connection2 connection, final String token) {
        Backoff gate = this.getOrCreateGate(token);
        gate.runThrottled(executor, () -> cancelTagged(connection, token));
    }

    @Override
    public void dispatchDefault(final Connection2 connection) {
        Backoff gate = this.getOrCreateGate("");
        gate.runThrottled(executor, () -> cancelDefault(connection));
    }

    @Override
    public void cancel() {
        // Resets every gate but leaves it in the map, so later dispatches for the same key reuse
        // the reset gate.
        Iterator<Backoff> iterator = this.gates.values().iterator();

        while(iterator.hasNext()) {
            Backoff gate = iterator.next();
            if (gate == null) {
                continue;
            } else {
                gate.reset();
            }
        }

    }

    /**
     * This is check-then-put, not putIfAbsent. If another thread stored a gate for the key between
     * the get and the put, that older gate is reset and replaced, and the caller gets the new one.
     */
    public final Backoff getOrCreateGate(String token) {
        Backoff gate = this.gates.get(token);
        if (gate == null) {
            gate = new Backoff(this.limit, this.rate, this.burst);
            Backoff old = this.gates.put(token, gate);
            if (old != null) {
                old.reset();
            }
        }

        return gate;
    }
}
