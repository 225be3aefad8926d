/*
 * Serializes all work through an emitter loop. The first caller to set emitting under the monitor
 * does its work outside the lock. Concurrent callers only record a request increment or a new
 * producer in the missed fields and return. drain then repeatedly takes and zeroes the missed
 * values under the lock, and clears emitting only when none are left. requested holds total
 * outstanding demand and saturates at Long.MAX_VALUE, meaning unbounded. A newly set producer is
 * asked for the whole current total, while the current one is asked only for each new increment.
 */
package reactive.subscription;

import rx.Producer;

// Switches between upstream subscriptions while keeping track of outstanding requests
public final class SubscriptionArbiter implements Producer {
    /**
     * Saturates at Long.MAX_VALUE, which drain then treats as unbounded and never changes.
     */
    public long requested;
    public Producer subscription;

    public Producer missedSubscription;
    public long missedRequested;
    public long missedProduced;

    /**
     * True while a thread owns the loop; only read or written under the monitor.
     */
    public boolean emitting;

    @Override
    public void request(long n) {
        // Negative demand is rejected, and zero returns without entering the loop.
        if (n < 0) {
            throw new IllegalArgumentException("n >= 0 required");
        }
        if (n == 0) {
            return;
        }
        synchronized (this) {
            if (emitting) {
                missedRequested += n;
                return;
            }
            emitting = true;
        }

        try {
            long r = requested;
            long u = r + n;
            // Overflow saturates: requested = Long.MAX_VALUE - 1 plus n = 5 wraps negative and
            // becomes Long.MAX_VALUE.
            if (u < 0) {
                u = Long.MAX_VALUE;
            }
            requested = u;

            Producer s = this.subscription;
            if (s != null) {
                // The current producer gets only the increment n, since it was already asked for
                // the earlier total.
                s.request(n);
            }

            drain();
        } catch (Throwable ex) {
            // Clears the flag before rethrowing; otherwise every later call would be deferred to a
            // loop that no longer runs.
            synchronized (this) {
                emitting = false;
            }
            throw ex;
        }
    }

    public void setSubscription(Producer subscription) {
        synchronized (this) {
            if (emitting) {
                if (subscription == null) {
                    // drain reads a null missedSubscription as "no pending switch", so a switch to
                    // no producer is recorded as the marker instead.
                    subscription = EMPTY_SUBSCRIPTION;
                }
                missedSubscription = subscription;
                return;
            }
            emitting = true;
        }

        try {
            this.subscription = subscription;

            if (subscription != null) {
                // A fresh producer is asked for the whole outstanding total, e.g. request(10) when
                // ten are owed.
                subscription.request(requested);
            }

            drain();
        } catch (Throwable ex) {
            synchronized (this) {
                emitting = false;
            }
            throw ex;
        }
    }

    public void drain() {
        for (; ; ) {
            long mRequested;
            long mProduced;
            Producer s;

            synchronized (this) {
                mRequested = missedRequested;
                mProduced = missedProduced;
                s = missedSubscription;

                // The exit check and the flag reset happen under one lock, so a concurrent caller
                // is either recorded before the check or finds emitting false and runs itself.
                if (mRequested == 0 && mProduced == 0 && s == null) {
                    emitting = false;
                    return;
                }

                missedRequested = 0L;
                missedProduced = 0L;
                missedSubscription = null;
            }

            long r = requested;
            if (r != Long.MAX_VALUE) {
                long u = r + mRequested;
                // Reaching exactly Long.MAX_VALUE also switches to unbounded mode.
                if (u < 0 || u == Long.MAX_VALUE) {
                    r = Long.MAX_VALUE;
                    requested = Long.MAX_VALUE;
                } else {
                    // Example: 10 owed plus 5 missed requests minus 12 missed productions leaves 3
                    // owed.
                    long v = u - mProduced;
                    if (v < 0) {
                        throw new IllegalStateException("more produced than requested");
                    }
                    r = v;
                    requested = v;
                }
            }

            if (s != null) {
                // The marker is never installed; it only means the current producer is dropped.
                if (s == EMPTY_SUBSCRIPTION) {
                    subscription = null;
                } else {
                    subscription = s;
                    // A producer taken from the missed slot is asked for the recalculated total r.
                    s.request(r);
                }
            } else {
                s = subscription;

                if (s != null && mRequested != 0L) {
                    // Without a switch, the current producer is asked only for the requests that
                    // arrived while another thread was emitting.
                    s.request(mRequested);
                }
            }
        }
    }

    // Marker for a pending switch to no subscription
    public static final Producer EMPTY_SUBSCRIPTION = new Producer() {
        // Does nothing when called; drain compares it only by identity.
        @Override
        public void request(long n) {

        }
    };
}
