/*
 * Defers a task until the calling thread's message queue first goes idle by registering a one-shot
 * MessageQueue.IdleHandler, and hands back a Runnable that unregisters it.
 */
package com.quavatro.cyvozo.base.utils.mechanism.helper;

import android.os.Looper;
import android.os.MessageQueue;

/**
 * 空闲时执行初始任务,类似于IDLE Handler的概念
 */
public class InitOnIdle {

    /**
     * 注册空闲执行
     *
     * @param runnable 任务
     * @return 卸载任务
     */
    public static Runnable register(Runnable runnable) {
        // Must be called on a thread with a Looper, otherwise AssertionError is thrown; the task
        // later runs on that same thread.
        if (Looper.myLooper() == null) {
            throw new AssertionError("当前线程不是Looper线程");
        }
        //利用消息循环队列的 IdleHandler
        final MessageQueue threadQueue = Looper.myQueue();
        final Runnable action = runnable;
        final MessageQueue.IdleHandler handler = new MessageQueue.IdleHandler() {
            @Override
            public boolean queueIdle() {
                action.run();
                // Returning false makes the queue drop the handler after this run, so the task
                // runs at most once.
                return false;
            }
        };

        threadQueue.addIdleHandler(handler);
        return new Runnable() {
            @Override
            public void run() {
                threadQueue.removeIdleHandler(handler);
            }
        };
    }

    private InitOnIdle() {

    }


}
