package com.quavatro.cyvozo.base.utils.concurrent.timer;

import com.quavatro.cyvozo.base.utils.guava.Preconditions;

import k5.k_2;

import rx.subscriptions.b_2;

/**
 * Each task can be attached to only one scheduling; a second schedule fails checkState.
 */
public abstract class TimerTask implements Runnable{
    
    private volatile b_2 compositeSubscription;
    private volatile k_2 subscription;

    public void attach(b_2 compositeSubscription, k_2 subscription) {
        Preconditions.checkState(this.subscription == null);
        this.subscription = subscription;
        this.compositeSubscription = compositeSubscription;
    }

    /**
     * Removes itself from the timer's composite so cancelled tasks are not kept there.
     */
    public synchronized void cancel() {
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
            if (compositeSubscription != null) {
                compositeSubscription.b(subscription);
            }
        }
    }
}
