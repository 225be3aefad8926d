/*
 * Sends requests through IKNetworkManager.getWithCode and delivers their callbacks in the order
 * the requests were sent. Each request is keyed by System.nanoTime and recorded with a null task
 * in pendingCallbacks; when its response arrives, dispatchInOrder decides under the same lock
 * whether to run, hold or drop the callback. In sequential mode only the newest request's callback
 * runs; otherwise a finished callback waits until all earlier requests have finished.
 */
package app.radar2;

import androidx.annotation.NonNull;

import app.model.RequestConfig;

import net.melsatia.ResponseCallbackWithCode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import okhttp3.Headers;

import tech.fenmeria.network.IKNetworkManager;

/**
 * OrderedCallbackDispatcher
 * 用于保证多个异步请求的回调按请求发起的顺序执行
 *
 *
 */
public class OrderedCallbackDispatcher {

    public final boolean sequential;
    /**
     * Maps request key to its callback: null while the request is in flight, a task once it has
     * finished but must wait for an earlier one.
     */
    public final HashMap<Long, Runnable> pendingCallbacks = new HashMap<>();

    public OrderedCallbackDispatcher(boolean sequential) {
        this.sequential = sequential;
    }

    /**
     * 调度，按照一定的顺序来执行
     * @param sequence 请求序号
     * @param task 回调任务
     */
    private synchronized void dispatchInOrder(long sequence, Runnable task) {
        // 如果未存在就不再继续执行
        if (!this.pendingCallbacks.containsKey(sequence)) {
            // A key is absent once a sequential run cleared the map or its callback already ran,
            // so such late responses are ignored.
            return;
        }

        Set<Long> allSequences = this.pendingCallbacks.keySet();
        List<Long> sortedSequences = new ArrayList<>();
        for (Long item : allSequences) {
            if (item != null) {
                sortedSequences.add(item);
            }
        }
        //按请求发起顺序升序排列
        Collections.sort(sortedSequences, Long::compareTo);

        if (this.sequential) {
            // 顺序执行的适配，当前请求非最新的请求时，直接移除并返回
            final Long theLastSequence = sortedSequences.isEmpty() ? null : sortedSequences.get(sortedSequences.size() - 1);
            // Example: keys 5 and 9 pending, response for 5 arrives; 9 is newest, so 5 is removed
            // and its callback never runs.
            if (theLastSequence != null && sequence != theLastSequence) {
                this.pendingCallbacks.remove(sequence);
                return;
            }
            // 顺序执行的适配，此时当前任务已经处于最后面了，干掉所有的任务
            pendingCallbacks.clear();
            // Because the map was just cleared, responses for older keys still in flight will find
            // no entry and be dropped.
            task.run();
        } else {
            // 按发起顺序依次回调
            List<Runnable> taskToCallback = new ArrayList<>();
            for (Long pendingSequence : sortedSequences) {
                // 当前任务更大，说明当前任务前面还有需要执行的任务，先放着，退出
                if (sequence > pendingSequence) {
                    // Example: keys 3 and 7 pending and 7 finishes first; 3 is smaller, so 7's
                    // task is stored and runs later when 3 finishes.
                    this.pendingCallbacks.put(sequence, task);
                    return;
                }
                // 否则，收集排在当前任务之后且已完成的回调，等一并执行
                final Runnable nextTask = this.pendingCallbacks.get(pendingSequence);
                // The current key itself still maps to null from sendRequest, so it is neither
                // collected nor a reason to stop.
                if (nextTask != null) {
                    this.pendingCallbacks.remove(pendingSequence);
                    taskToCallback.add(nextTask);
                } else if (pendingSequence != sequence) {
                    // A later key still in flight ends the scan; finished keys behind it keep
                    // waiting until that key's own response arrives.
                    break;
                }
            }
            // 先执行当前任务，再执行收集到的任务
            this.pendingCallbacks.remove(sequence);
            task.run();
            for (Runnable runnable : taskToCallback) {
                if (runnable != null) {
                    runnable.run();
                }
            }
        }
    }

    /**
     * 发送请求
     * @param request 请求信息
     * @param callback 回调
     */
    public synchronized void sendRequest(@NonNull RequestConfig request,
                                         @NonNull ResponseCallbackWithCode<String> callback) {
        final long sequence = System.nanoTime();
        // The null entry marks the request as in flight so later responses wait for it.
        this.pendingCallbacks.put(sequence, null);
        IKNetworkManager.getInstance().getWithCode(request, new ResponseCallbackWithCode<String>() {
            @Override
            public void onFailure(int httpCode, String traceId, Throwable throwable) {
                dispatchInOrder(sequence, () -> callback.onFailure(httpCode, traceId, throwable));
            }

            @Override
            public void onSuccess(String traceId, int httpCode, Headers headers, String responseBody) {
                dispatchInOrder(sequence, () -> callback.onSuccess(traceId, httpCode, headers, responseBody));
            }
        });
    }

}
