package com.quavatro.cyvozo.base.utils.concurrent.timer;

import com.quavatro.cyvozo.base.utils.guava.Preconditions;
import com.quavatro.cyvozo.base.utils.rx.RxExecutors;

import java.util.concurrent.TimeUnit;

import k5.k_2;

import rx.subscriptions.b_2;

/**
 * Groups scheduled tasks into one composite so cancel() stops all of them together.
 */
public class Timer {
    
    /**
     * Delays and periods must fit in 32 unsigned bits and must not be negative; they are cast to
     * int afterward.
     */
    private static final long INT_MASK = 0x00000000FFFFFFFFL;
    
    private volatile b_2 mSubscriptions;
    
    private final Object lock = new Object();
    
    /**
     * Double-checked so that an idle timer skips the lock; the field is cleared so a later
     * schedule makes a new composite.
     */
    public void cancel() {
        if (mSubscriptions != null) {
            synchronized (lock) {
                if (mSubscriptions != null && !mSubscriptions.isUnsubscribed()) {
                    mSubscriptions.unsubscribe();
                    mSubscriptions = null;
                }
            }
        }
    }

    public k_2 schedule(TimerTask timerTask, long delay) {
        // For example, delay 5000 passes, while -1 or 2^32 fail checkArgument.
        Preconditions.checkArgument((delay & INT_MASK) == delay);
        k_2 subscription = RxExecutors.Computation.delay(timerTask,
                (int) delay, TimeUnit.MILLISECONDS);
        // Reads the volatile field once, so a concurrent cancel cannot null it between the check
        // and the add.
        b_2 compositeSubscription = mSubscriptions;
        if (compositeSubscription == null) {
            synchronized (lock) {
                compositeSubscription = new b_2();
                mSubscriptions = compositeSubscription;
            }
        }
        compositeSubscription.a(subscription);
        timerTask.attach(compositeSubscription, subscription);
        return subscription;
    }

    public k_2 schedule(TimerTask timerTask, long delay, long period) {
        Preconditions.checkArgument((delay & INT_MASK) == delay);
        Preconditions.checkArgument((period & INT_MASK) == period);
        k_2 subscription = RxExecutors.Computation.schedulePeriodically(timerTask, (int)delay,
                (int)period, TimeUnit.MILLISECONDS);
        b_2 compositeSubscription = mSubscriptions;
        if (compositeSubscription == null) {
            synchronized (lock) {
                compositeSubscription = new b_2();
                mSubscriptions = compositeSubscription;
                compositeSubscription.a(subscription);
            }
        }
        // The subscription joins the composite only when this call created it; with an existing
        // composite it is attached but never added.
        timerTask.attach(compositeSubscription, subscription);
        return subscription;
    }
}
