/*
 * Sends each event batch through the inherited TrackerUploader upload on the given executor, so
 * uploadEvents returns before any network work starts. The caller's callback is wrapped: success
 * and finish pass straight through. A failure first hands the same events to the batched fallback,
 * with no callback, and only then reports the failure.
 */
package app.tracker.strategy;

import java.util.concurrent.ScheduledExecutorService;

import app.tracker3.TrackerCallback;
import app.tracker3.TrackerUploader;
import digest.LogRecord;
import tech.fenmeria.tracker.model.TrackerPriority;

/**
 * Sends events at once. Events whose upload fails, or that come while sending is off, go to the
 * batched strategy, which keeps them in their store until a later flush.
 */
public class RealTimeSendStrategy extends TrackerUploader {

    public final UnrealTimeSendStrategy fallback;
    public final ScheduledExecutorService executor;

    public RealTimeSendStrategy(UnrealTimeSendStrategy fallback, ScheduledExecutorService executor) {
        this.fallback = fallback;
        this.executor = executor;
    }

    @Override
    public void uploadEvents(final LogRecord[] events, final TrackerPriority priority, final TrackerCallback callback) {
        // Calls to the caller's callback are skipped when it is null.
        final TrackerCallback keepOnFailure = new TrackerCallback() {
            @Override
            public void onSuccess(String s) {
                if (callback != null) {
                    callback.onSuccess(s);
                }
            }

            @Override
            public void onFailure(String s) {
                // Hands the events to the fallback before the caller hears of the failure; null is
                // passed because the fallback's uploadEvents does not use its callback.
                fallback.uploadEvents(events, priority, null);
                if (callback != null) {
                    callback.onFailure(s);
                }
            }

            @Override
            public void onFinish() {
                if (callback != null) {
                    callback.onFinish();
                }
            }
        };
        executor.execute(() -> RealTimeSendStrategy.super.uploadEvents(events, priority, keepOnFailure));
    }
}
