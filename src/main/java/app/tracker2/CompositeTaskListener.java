/*
 * Registers itself as callback on a set of tracker uploaders and keeps one shared flag telling
 * whether the last reported event was a finish. start adds the listener to each non-null uploader
 * at most once; onFinish sets the flag, onFailure clears it, and onSuccess leaves it alone.
 */
package app.tracker2;

import java.util.concurrent.atomic.AtomicBoolean;

import app.tracker3.TrackerCallback;
import app.tracker3.TrackerUploader;

/**
 * 监听类
 *
 */

public class CompositeTaskListener implements TrackerCallback {

    public final AtomicBoolean started = new AtomicBoolean(false);

    public final AtomicBoolean completed = new AtomicBoolean(false);

    public final TrackerUploader[] listeners;

    public CompositeTaskListener(TrackerUploader[] listeners) {
        this.listeners = listeners;
    }

    public void start() {
        // compareAndSet makes repeat calls to start do nothing, so no uploader gets this callback
        // twice.
        if (started.compareAndSet(false, true)) {
            for (TrackerUploader listener : listeners) {
                if (listener != null) {
                    listener.addCallback(this);
                }
            }
        }
    }

    @Override
    public void onSuccess(String result) {
        // no operation
    }

    @Override
    public void onFailure(String errMsg) {
        completed.set(false);
    }


    @Override
    public void onFinish() {
        completed.set(true);
    }


    public boolean isCompleted() {
        return completed.get();
    }
}
