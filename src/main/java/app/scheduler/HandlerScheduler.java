/*
 * Adapts an Android Handler to RxJava's Scheduler so that actions run on the Looper the scheduler
 * was built with. Each worker posts its actions as Messages tagged with itself, which lets the
 * worker drop all of its pending work in one call, while a single ScheduledAction can still remove
 * just its own callback. An error thrown by an action is wrapped and passed to both the RxJava
 * error handler and the thread's uncaught-exception handler.
 */
package app.scheduler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.TimeUnit;

import rx.Scheduler;
import rx.Subscription;

import rx.exceptions.OnErrorNotImplementedException;
import rx.subscriptions.Subscriptions;

import rx.plugins.RxJavaPlugins;

import rx.android.plugins.RxAndroidPlugins;
import rx.android.plugins.RxAndroidSchedulersHook;

import rx.functions.Action0;

public class HandlerScheduler extends Scheduler {

    public final Handler handler;

    public HandlerScheduler(Looper looper) {
        this.handler = new Handler(looper);
    }

    @Override
    public Worker createWorker() {
        // All workers share the one Handler, and so the one Looper.
        return new HandlerWorker(handler);
    }

    public static class HandlerWorker extends Scheduler.Worker {

        public final Handler handler;
        public final RxAndroidSchedulersHook hook;
        public volatile boolean unsubscribed;

        public HandlerWorker(Handler handler) {
            this.handler = handler;
            // The hook is read once here, so later changes to RxAndroidPlugins do not reach this
            // worker.
            this.hook = RxAndroidPlugins.getInstance().getSchedulersHook();
        }

        @Override
        public Subscription schedule(Action0 action) {
            return schedule(action, 0, TimeUnit.MILLISECONDS);
        }

        @Override
        public Subscription schedule(Action0 action, long delayTime, TimeUnit unit) {
            if (unsubscribed) {
                return Subscriptions.unsubscribed();
            }
            // The hook may replace the action before it is wrapped.
            action = hook.onSchedule(action);
            ScheduledAction scheduledAction = new ScheduledAction(action, handler);
            Message message = Message.obtain(handler, scheduledAction);
            // The worker itself is the message token that unsubscribe removes by.
            message.obj = this;

            // The delay becomes milliseconds, so 2 seconds turns into 2000; the zero-delay
            // overload queues the message without delay.
            handler.sendMessageDelayed(message, unit.toMillis(delayTime));
            // Rechecked after posting because unsubscribe may have run between the first check and
            // the post, and its removal would then have missed this message.
            if (unsubscribed) {
                handler.removeCallbacks(scheduledAction);
                return Subscriptions.unsubscribed();
            }
            return scheduledAction;
        }

        @Override
        public void unsubscribe() {
            unsubscribed = true;
            // Removes every pending message carrying this worker as its token, which covers all
            // actions it posted.
            handler.removeCallbacksAndMessages(this);
        }

        @Override
        public boolean isUnsubscribed() {
            return unsubscribed;
        }
    }

    public static final class ScheduledAction implements Runnable, Subscription {

        public final Action0 action;
        public final Handler handler;
        public volatile boolean unsubscribed;

        public ScheduledAction(Action0 action, Handler handler) {
            this.action = action;
            this.handler = handler;
        }

        @Override
        public void run() {
            try {
                action.call();
            } catch (Throwable e) {
                IllegalStateException ie;
                if (e instanceof OnErrorNotImplementedException) {
                    ie = new IllegalStateException("Exception thrown on Scheduler.Worker thread. Add `onError` handling.", e);
                } else {
                    ie = new IllegalStateException("Fatal Exception thrown on Scheduler.Worker thread.", e);
                }
                RxJavaPlugins.getInstance().getErrorHandler().handleError(ie);
                Thread thread = Thread.currentThread();
                // Called after the RxJava error handler has seen the same wrapped exception.
                thread.getUncaughtExceptionHandler().uncaughtException(thread, ie);
            }
        }

        @Override
        public boolean isUnsubscribed() {
            return unsubscribed;
        }

        @Override
        public void unsubscribe() {
            unsubscribed = true;
            // Removes only this action; other actions from the same worker stay queued.
            handler.removeCallbacks(this);
        }
    }

}
