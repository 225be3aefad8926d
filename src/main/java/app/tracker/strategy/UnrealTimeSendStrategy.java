package app.tracker.strategy;

import java.util.concurrent.ScheduledExecutorService;

import app.storage.chunk.StorageChunk;
import app.tracker.IKTracker;
import app.tracker3.TrackerCallback;
import app.tracker3.TrackerUploader;
import app.util5.TrackerLog;
import digest.LogRecord;
import tech.fenmeria.tracker.model.TrackerPriority;
import tracker.persistence.TrackerDataPersistenceStrategy;

/**
 * Keeps events in the store of their priority and sends what the stores hold when a flush runs:
 * a batch the server accepts is deleted, a batch whose upload fails goes back into the store it
 * was taken from, for the next flush. All store work runs on the tracker's executor.
 */
public class UnrealTimeSendStrategy extends TrackerUploader {

    public final ScheduledExecutorService executor;

    public UnrealTimeSendStrategy(ScheduledExecutorService executor) {
        this.executor = executor;
    }

    /**
     * Stores the events; they are sent by a later flush. The callback is not used.
     */
    @Override
    public void uploadEvents(final LogRecord[] events, final TrackerPriority priority, TrackerCallback callback) {
        executor.execute(() -> {
            // The save comes before onStored, so onStored sees the store with these events in it.
            IKTracker.getInstance().getStorage().getUploadBatch(priority).save(events);
            onStored(priority);
        });
    }

    /**
     * Called on the executor after events of this priority were stored.
     */
    public void onStored(TrackerPriority priority) {
    }

    /**
     * Sends what the stores hold, the core store first.
     */
    public void flush() {
        executor.execute(this::sendStored);
    }

    /**
     * Runs on the executor. While sending is off the events stay where they are.
     */
    public final void sendStored() {
        // Returning leaves the events in their stores, and a later flush sends them; in the
        // throttled subclass switching sending on triggers one.
        if (!isEnabled() || !IKTracker.getInstance().isInitialized()) {
            return;
        }
        TrackerDataPersistenceStrategy storage = IKTracker.getInstance().getStorage();
        for (TrackerPriority priority : TrackerPriority.values()) {
            for (StorageChunk batch : storage.getBoundaryBatches(priority)) {
                // Null or empty batches are skipped, so no empty upload is made.
                if (batch != null && batch.size() > 0) {
                    send(batch, priority);
                }
            }
        }
    }

    public final void send(final StorageChunk batch, final TrackerPriority priority) {
        uploadLines(batch.values(), priority, new TrackerCallback() {
            @Override
            public void onSuccess(String s) {
            }

            @Override
            public void onFailure(String s) {
                TrackerLog.warn(String.format("%s events of priority %s kept for a later upload: %s",
                        batch.size(), priority.getLevelString(), s));
                // The merge goes through the executor, keeping all store work there as the class
                // rule requires.
                executor.execute(() -> batch.parent.merge(batch));
            }

            @Override
            public void onFinish() {
                // Clearing also goes through the executor, once the upload has ended, whether it
                // succeeded or failed.
                executor.execute(batch::clear);
            }
        });
    }
}
