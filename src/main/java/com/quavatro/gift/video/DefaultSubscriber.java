/*
 * Subscriber that ignores values and completion; on error it wraps the throwable with the message
 * given at construction and builds that wrapper's stack trace text through
 * Log.getStackTraceString.
 */
package com.quavatro.gift.video;

import android.util.Log;

import rx.Subscriber;

/**
 * 默认的subscriber,onError 只生成异常堆栈字符串
 */
class DefaultSubscriber<T> extends Subscriber<T> {

    private String errorMessage = "";

    @Override
    public void onError(Throwable error) {
        // The original error becomes the wrapper's cause, so the built trace text shows the stored
        // message followed by the original stack.
        InkeSubscriberException subscriberException = new InkeSubscriberException(errorMessage, error);
        Log.getStackTraceString(subscriberException);
    }

    @Override
    public void onCompleted() {

    }

    @Override
    public void onNext(T result) {

    }

    public DefaultSubscriber(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    private DefaultSubscriber() {
    }

    /**
     * 包装 onError 异常的异常类。
     */
    public static class InkeSubscriberException extends RuntimeException {

        public InkeSubscriberException(String detailMessage, Throwable cause) {
            super(detailMessage, cause);
        }
    }
}
