/*
 * Runnable base for tasks given to Timer, which hands each one its own subscription and the
 * timer's composite through attach. cancel unsubscribes only this task's run and removes it from
 * the composite, leaving the timer's other tasks running.
 */
package com.quavatro.cyvozo.base.utils.concurrent.timer;

import com.google.common.base.Preconditions;

import rx.Subscription;

import rx.subscriptions.CompositeSubscription;

public abstract class TimerTask implements Runnable{
    
    private volatile CompositeSubscription compositeSubscription;
    private volatile Subscription subscription;

    public void attach(CompositeSubscription compositeSubscription, Subscription subscription) {
        // A task may be attached only once; scheduling the same instance again throws
        // IllegalStateException.
        Preconditions.checkState(this.subscription == null);
        this.subscription = subscription;
        this.compositeSubscription = compositeSubscription;
    }

    public synchronized void cancel() {
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
            if (compositeSubscription != null) {
                compositeSubscription.remove(subscription);
            }
        }
    }
}
