/*
 * Schedules TimerTask runs, one-shot or periodic, on the RxExecutors computation executor and
 * tracks each resulting Subscription in one shared CompositeSubscription, so cancel() stops them
 * all at once. Each schedule call also attaches the task to that composite and to its own
 * subscription, which lets the task cancel itself alone. After cancel the field is cleared, and
 * the next schedule creates a fresh composite.
 */
package com.quavatro.cyvozo.base.utils.concurrent.timer;

import com.google.common.base.Preconditions;
import com.quavatro.cyvozo.base.utils.rx.RxExecutors;

import java.util.concurrent.TimeUnit;

import rx.Subscription;

import rx.subscriptions.CompositeSubscription;

public class Timer {
    
    /**
     * Keeps the low 32 bits, so a delay or period passes the range checks only if it lies between
     * 0 and 4294967295; for example, -1 & mask is 4294967295, not -1, so -1 fails.
     */
    private static final long INT_MASK = 0x00000000FFFFFFFFL;
    
    private volatile CompositeSubscription mSubscriptions;
    
    private final Object lock = new Object();
    
    public void cancel() {
        if (mSubscriptions != null) {
            synchronized (lock) {
                if (mSubscriptions != null && !mSubscriptions.isUnsubscribed()) {
                    mSubscriptions.unsubscribe();
                    // An unsubscribed CompositeSubscription unsubscribes anything added to it
                    // later, so it is dropped rather than reused.
                    mSubscriptions = null;
                }
            }
        }
    }

    public Subscription schedule(TimerTask timerTask, long delay) {
        Preconditions.checkArgument((delay & INT_MASK) == delay);
        Subscription subscription = RxExecutors.Computation.delay(timerTask,
                (int) delay, TimeUnit.MILLISECONDS);
        CompositeSubscription compositeSubscription = mSubscriptions;
        if (compositeSubscription == null) {
            synchronized (lock) {
                compositeSubscription = new CompositeSubscription();
                mSubscriptions = compositeSubscription;
            }
        }
        compositeSubscription.add(subscription);
        timerTask.attach(compositeSubscription, subscription);
        return subscription;
    }

    public Subscription schedule(TimerTask timerTask, long delay, long period) {
        Preconditions.checkArgument((delay & INT_MASK) == delay);
        Preconditions.checkArgument((period & INT_MASK) == period);
        Subscription subscription = RxExecutors.Computation.schedulePeriodically(timerTask, (int)delay,
                (int)period, TimeUnit.MILLISECONDS);
        CompositeSubscription compositeSubscription = mSubscriptions;
        if (compositeSubscription == null) {
            synchronized (lock) {
                compositeSubscription = new CompositeSubscription();
                mSubscriptions = compositeSubscription;
            }
        }
        compositeSubscription.add(subscription);
        timerTask.attach(compositeSubscription, subscription);
        return subscription;
    }
}
