/*
 * Coalesces bursts of trigger calls into one listener notification. The first trigger starts an
 * RxJava timer of delay milliseconds, and further triggers while it runs only raise count. When
 * the timer fires with count above zero, count and subscription are reset and the listener is
 * notified on the new-thread scheduler.
 */
package timer.delay;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;
import app.scheduling.AppSchedulers;

public class DelayedTrigger {

    /**
     * The delay is read when a timer is created, so setDelay only affects timers started
     * afterwards.
     */
    public long delay = 5000;

    public Listener2 listener ;

    public Subscription subscription = null;

    public int count = 0;

    public void notifyListener() {
        Listener2 l = this.listener;
        if (l != null) {
            l.onExpired();
        }
    }

    public void trigger() {
        count ++;
        Subscription subscription = this.subscription;
        // The wait is measured from the first trigger, not the last. With the default 5000 ms,
        // triggers at 0 s, 1 s and 4 s lead to a single onExpired at about 5 s.
        if(subscription == null || subscription.isUnsubscribed()) {
            // 没有进行中的计时，重新开始计时
            schedule();
        }
    }

    public void schedule(){
        Subscription subscription = this.subscription;
        if(subscription != null) {
            // Calling schedule directly cancels a timer that is running and starts the countdown
            // again. If count is 0 when that timer fires, nothing is notified.
            subscription.unsubscribe();
        }
        this.subscription = Observable.timer(this.delay, TimeUnit.MILLISECONDS)
                .subscribeOn(AppSchedulers.getNewThreadScheduler())
                .subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long aLong) {
                    // 延迟到了 就看有没有任务了 有任务就直接进行
                    if(count > 0) {
                        count = 0;
                        // Both are reset before the listener runs, so a trigger made during or
                        // after onExpired starts a new timer.
                        DelayedTrigger.this.subscription = null;
                        notifyListener();
                    }
                    }
                });
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }

    public interface Listener2{
        void onExpired();
    }


    public void setListener(Listener2 listener){
        this.listener = listener;
    }


}
