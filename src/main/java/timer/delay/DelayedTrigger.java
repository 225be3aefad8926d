package timer.delay;

import java.util.concurrent.TimeUnit;

import k5.d_2;
import k5.k_2;
import app.callback.b_2;
import app.scheduling.a_2;

public class DelayedTrigger {

    public long delay = 5000;

    public Listener2 listener ;

    public k_2 subscription = null;

    public int count = 0;

    public void notifyListener() {
        Listener2 l = this.listener;
        if (l != null) {
            l.onExpired();
        }
    }

    /**
     * Triggers during a running timer only bump count, so bursts merge. For example, ten triggers
     * within 5000 ms lead to one onExpired.
     */
    public void trigger() {
        count ++;
        k_2 subscription = this.subscription;
        if(subscription == null || subscription.isUnsubscribed()) {
            // 没有进行中的计时，重新开始计时
            schedule();
        }
    }

    public void schedule(){
        k_2 subscription = this.subscription;
        if(subscription != null) {
            subscription.unsubscribe();
        }
        // A new one-shot timer of delay ms starts only when none is active. Any old subscription
        // is cancelled first.
        this.subscription = d_2.i(this.delay, TimeUnit.MILLISECONDS).z(a_2.e())
                .x(new b_2<Long>() {
                    @Override
                    public void call(Long aLong) {
                    // 延迟到了 就看有没有任务了 有任务就直接进行
                    if(count > 0) {
                        // count is cleared before the listener runs, so triggers made inside
                        // onExpired start a fresh round.
                        count = 0;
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
