/*
 * Batches acknowledgement sequence numbers for pushed messages of one QoS level and sends them
 * through a connection channel. handleAck accepts only packets whose level matches this tracker.
 * It queues the link sequence, sends at once when the packet is active, and makes sure the
 * periodic flush is running. The first scheduleOnce call starts a timer on the configured executor
 * that drains the queue, sends one message for the batch, and then reschedules itself every
 * ackInterval seconds until cancel is called. pendingSeqs is the shared state, guarded by its own
 * monitor and drained atomically, so each queued sequence goes into at most one ack message.
 */
package app.qos;

import app.callback2.AckCallback;
import app.connection.ConnectionChannel;
import app.protocol2.CommandIds;
import app.util.Log2;

import qos.QosMsgProtocol;

import app.config.AppEnv;
import app.config.ClientConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class QosAckTracker {

    public final ConnectionChannel channel;
    public final long qosLevel;

    /**
     * Sequences waiting to be acknowledged. Every read or write of this list locks on the list
     * itself.
     */
    public final List<Long> pendingSeqs = new ArrayList<Long>();

    // 是否已经安排了一次消息ack定时器。
    // 如果没安排任何一次定时器，那么ACK push的消息会安排一次定时器，定时器启动后的延时间隔内，不论多少次ACK都会加入到同一个pendingSeqs当中
    public volatile boolean scheduled = false;

    /**
     * Handle to the most recently scheduled flush. Each reschedule replaces it, so cancel acts on
     * the latest task.
     */
    public volatile Future<?> flushFuture;

    public QosAckTracker(ConnectionChannel channel, long qosLevel) {
        this.channel = channel;
        this.qosLevel = qosLevel;
    }

    public boolean handleAck(QosMsgProtocol protocol) {
        // Packets of a different QoS level are not queued, and the method reports them as not
        // handled.
        if (protocol.getQosLevel() != qosLevel) {
            return false;
        }
        long linkSeq = protocol.getLinkSeq();
        boolean immediately = protocol.isActive();

        addPendingSeq(linkSeq);

        // 需要立即发送
        if (immediately) {
            // An active packet flushes everything queued so far, including sequences left by
            // earlier non-active packets.
            sendAck();
        }

        // This also runs after an immediate send, so the periodic flush is started the first time
        // any matching packet arrives.
        scheduleOnce();

        return true;
    }

    public void clearPending() {
        synchronized (pendingSeqs) {
            pendingSeqs.clear();
        }
    }

    public final Long[] drainPendingSeqs() {
        Long[] seqArray;
        synchronized (pendingSeqs) {
            // Returns null rather than an empty array when nothing is queued. Copying and clearing
            // inside one lock means a concurrent addPendingSeq cannot be lost between the two
            // steps.
            if (pendingSeqs.isEmpty()) {
                return null;
            }
            seqArray = pendingSeqs.toArray(new Long[0]);
            pendingSeqs.clear();
        }
        if (seqArray.length <= 0) {
            return null;
        }
        return seqArray;
    }

    public final void sendAck() {
        final Long[] seqs = drainPendingSeqs();
        if (seqs == null || seqs.length <= 0) {
            return;
        }

        long clock = channel.getClock();

        JSONObject body = new JSONObject();
        JSONObject parameter = new JSONObject();
        try {
            parameter.put("qos-level", qosLevel);
            parameter.put("long-uid", clock);
            // For example, queued sequences 7, 9 and 12 produce a body of {"seq":[7,9,12]}, and
            // the channel clock is sent under the long-uid parameter.
            body.put("seq", new JSONArray(seqs));

            // The outcome is only logged. Sequences from a failed ack have already been drained
            // and are not queued again.
            channel.buildObjectMessage(CommandIds.cmdDelete, body, parameter, new AckCallback() {
                @Override
                public void onFailure(int code, String cause) {
                    Log2.debug(
                            "QosMsgAck",
                            String.format("[%s] qos %s msg ack failed: cause=%s", channel.getId(), qosLevel, cause)
                    );
                }

                @Override
                public void onSuccess() {
                    Log2.debug(
                            "QosMsgAck",
                            String.format("[%s] qos %s msg ack success: seq array = %s", channel.getId(), qosLevel, Arrays.toString(seqs))
                    );
                }
            });
        } catch (JSONException ex) {
            // If building the JSON throws, the drained sequences are logged as failed and are not
            // sent.
            Log2.error(
                    "QosMsgAck",
                    String.format("[%s] ack qos %s push failed (impossible)", channel.getId(), qosLevel),
                    ex
            );
        }
    }

    public final void addPendingSeq(long seq) {
        synchronized (pendingSeqs) {
            pendingSeqs.add(seq);
        }
    }

    public final void scheduleFlush() {
        final ClientConfig config = AppEnv.getConfig();
        long delay = config.ackInterval;

        // The delay is config.ackInterval in seconds. For example, an interval of 5 flushes about
        // every 5 seconds, with each run scheduling the next.
        flushFuture = config.getExecutor().schedule(
                new Runnable() {
                    @Override
                    public void run() {
                        flushAndReschedule();
                    }
                },
                delay,
                TimeUnit.SECONDS
        );
    }

    public final void scheduleOnce() {
        // Double-checked flag: the unlocked read skips the lock once the timer exists, and the
        // locked re-check ensures only one timer is started. The flag is never reset in this
        // class.
        if (scheduled) {
            return;
        }
        synchronized (this) {
            if (scheduled) {
                return;
            }
            scheduled = true;
            scheduleFlush();
        }
    }

    private void flushAndReschedule() {
        sendAck();
        // Scheduling again after each send chains one-shot tasks into a repeating flush.
        scheduleFlush();
    }

    public void cancel() {
        if (flushFuture != null) {
            // Cancels the pending or running flush, interrupting it if needed. The sequences still
            // queued are then discarded without being sent.
            flushFuture.cancel(true);
        }

        clearPending();
    }

}
