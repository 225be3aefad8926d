/*
 * Collects per-request traces in a shared list and reports them as one batch through the tracker
 * under moni_network and quality. A batch is sent and the list cleared when addRecord reaches 30
 * pending traces. Once start has registered its listener, the same happens whenever the app goes
 * to background. One QualityBatch object is reused across reports, and its start time is stamped
 * when the first trace of a round arrives.
 */
package network;

import android.text.TextUtils;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import json.adapter.JsonUtils;
import app.lifecycle.AppForegroundTracker;
import app.lifecycle.ConnectionListener;
import app.log2.IKLog;
import app.tracker.IKTracker;

/**
 * 监控网络质量上报
 */
public class NetworkQualityReporter {
    public static final NetworkQualityReporter INSTANCE = new NetworkQualityReporter();
    /**
     * Makes start register the background listener only once, even if it is called repeatedly or
     * concurrently.
     */
    public final AtomicBoolean reported = new AtomicBoolean(false);
    public final CopyOnWriteArrayList<RequestTrace> pending = new CopyOnWriteArrayList<>();
    public final QualityBatch batch = new QualityBatch();

    /**
     * 添加数据记录
     *
     * @param trace #RequestTrace
     */
    public synchronized void addRecord(RequestTrace trace) {
        pending.add(trace);
        // The size can only be 1 right after adding to an empty list, so the first trace after
        // each clear marks the batch start.
        if (pending.size() <= 1) {
            batch.start_time = String.valueOf(System.currentTimeMillis());
        }
        // Flushing then clearing caps the list. For example, the 30th add sends traces 1 to 30,
        // and the 31st starts a fresh round with a new start time.
        if (pending.size() >= 30) {
            flush();
            clearPending();
        }
    }

    public synchronized void clearPending() {
        pending.clear();
    }

    public synchronized void flush() {
        CopyOnWriteArrayList<RequestTrace> traces = getPending();
        if (traces == null) {
            return;
        }
        int count = traces.size();
        if (count == 0) {
            return;
        }

        // Covers a flush reached with an empty start time, such as one where start_time was reset
        // elsewhere.
        if (TextUtils.isEmpty(batch.start_time)) {
            batch.start_time = String.valueOf(System.currentTimeMillis());
        }
        batch.net_infos = JsonUtils.toJson(traces);
        batch.end_time = String.valueOf(System.currentTimeMillis());
        if (IKTracker.getInstance().getConfig() == null) {
            IKLog.warn("NetworkQuality", "Please init Trackers first!!!");
        }
        IKTracker.getInstance().trackDefault(batch,"moni_network", "quality");
        IKLog.info("NetworkQuality", "report network log, count = " + count);
    }

    public void start() {
        // compareAndSet flips the flag atomically, so only the first caller adds the listener.
        if (reported.compareAndSet(false, true)) {
            AppForegroundTracker.getInstance().addListener(new ConnectionListener() {
                @Override
                public void onForeground() {
                }

                @Override
                public void onBackground() {
                    flush();
                    clearPending();
                }
            });
        }
    }

    public static NetworkQualityReporter getInstance() {
        return INSTANCE;
    }

    public CopyOnWriteArrayList<RequestTrace> getPending() {
        return pending;
    }
}
