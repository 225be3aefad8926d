/*
 * Polls a backup HTTP endpoint for messages while the main connection is subscribed. subscribe
 * starts a 3-second delayed retryBackup, and each run posts an encoded subscribe request to a
 * randomly chosen backup URI. It then decodes the framed reply, passes each message to the
 * connection and dispatches a count event. A run reschedules itself 3 seconds later, and the
 * generation counter, bumped by cancelSubscribe, stops a run that was already in flight from
 * rescheduling after a cancel.
 */
package app.net.backup;

import android.os.SystemClock;
import android.text.TextUtils;

import app.conn.CallbackUtils;
import app.conn.ConnCallback;
import app.conn.Connection2;
import app.event.subscribe.HttpBackMsgCountEvent;
import app.expiry.TimestampSource;
import app.net.connection.ConnectionTimeouts;
import app.util.CoreUtils;
import app.util.Log2;
import app.xid.XidOutboundInterceptor;
import conn.codec.ConnPacket;
import conn.codec.FrameDecoder;
import conn.codec.LengthFieldFrameDecoder;
import app.config.AppEnv;
import app.function.Consumer;
import message.unique.UniqueMessageHelper;
import packet.PacketProcessor;
import packet.ResponseBodyReader;
import subscribe.SubscribeParams;
import subscribe.SubscriberBase;
import tech.fenmeria.comm.conn.core.InkeConnException;
import tech.fenmeria.comm.conn.core.uint.UInt16;

import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * http 备份服务器订阅器
 */
public class HttpSubscriber extends SubscriberBase {
    public final ScheduledExecutorService scheduler;
    public volatile Connection2 connection;
    public volatile Future<?> retryTask = null;
    public volatile Future<?> delayTask;
    /**
     * Incremented under the lock on every cancel; a run compares it with the value it captured at
     * its start to decide whether to schedule the next one.
     */
    private volatile int generation;
    public volatile UniqueMessageHelper sender;
    public final PacketProcessor decoder;
    public final FrameDecoder framer;
    public final XidOutboundInterceptor callbacks;

    public HttpSubscriber(String subscribeKey) {
        super(subscribeKey);

        this.scheduler = AppEnv.getConfig().getExecutor();
        this.decoder = new PacketProcessor();
        this.framer = new LengthFieldFrameDecoder();
        this.callbacks = new XidOutboundInterceptor();

    }

    /**
     * The connection and the sender are replaced first, then old tasks are cancelled, then a new
     * delayed run is scheduled; success is reported before any backup fetch takes place.
     */
    public void subscribe(Connection2 connection, ConnCallback callback) {
        // 注入连接，初始化数据
        this.connection = connection;
        TimestampSource listener = connection.getListener();
        this.sender = new UniqueMessageHelper(listener);

        // 先取消之前可能存在的延时任务或重试任务
        cancelSubscribe();
        // 延时一定时间后才能获取http备份地址
        delaySubscribe();
        CallbackUtils.notifySuccess(callback, null);

    }

    public void unsubscribe(ConnCallback callback) {
        if (connection == null) {
            CallbackUtils.notifyFailure(callback, -1, new InkeConnException("no connection obj, has been unsubscribed?"), null);
            return;
        }
        // Clearing connection makes any pending or running retryBackup stop at its next check.
        sender = null;
        connection = null;
        cancelSubscribe();
        CallbackUtils.notifySuccess(callback, null);
    }

    public void cancelSubscribe() {
        Log2.warn("HttpSubscriber", "cancelSubscribe, subscribeID = " + subscribeKey);
        synchronized (this) {
            generation++;
            CoreUtils.cancelQuietly(delayTask);
            CoreUtils.cancelQuietly(retryTask);
        }
    }

    public final void delaySubscribe() {
        Log2.warn("HttpSubscriber", "delaySubscribe, subscribeID = " + subscribeKey);
        // A single delayed run; later polling is driven by retryBackup rescheduling itself through
        // retryTask.
        delayTask = scheduler.schedule(this::retryBackup, 3, TimeUnit.SECONDS);
    }

    public final void retryBackup() {
        String subscribeId = subscribeKey;
        // Captured before any work, so a cancel during the HTTP call makes the finally block skip
        // rescheduling.
        final int runGeneration = this.generation;
        Connection2 connection = this.connection;
        // Returns without rescheduling, which ends polling until the next subscribe.
        if (connection == null) {
            Log2.debug("HttpSubscriber", "is cancel, subscribeID = " + subscribeId);
            return;
        }

        // 已经 cancel，终止操作
        if (connection.isShutdown()) {
            Log2.debug("HttpSubscriber", "conn hasShutdown, subscribeID = " + subscribeId);
            return;
        }

        // 无网延时重试
        if (!CoreUtils.isNetworkConnected(AppEnv.getContext())) {
            Log2.debug("HttpSubscriber", "no network, subscribeID = " + subscribeId);
            retryTask = scheduler.schedule(this::retryBackup, 3, TimeUnit.SECONDS);
            return;
        }

        // 获取当前可用单次备份地址，为空时延时重试
        String httpBackAddr = HttpBackManager.pickBackupUri();
        if (TextUtils.isEmpty(httpBackAddr)) {
            Log2.verbose("HttpSubscriber", "single_backup_uri is empty, subscribeID = " + subscribeId);
            retryTask = scheduler.schedule(this::retryBackup, 3, TimeUnit.SECONDS);
            return;
        }

        Log2.debug("HttpSubscriber", String.format(Locale.US, "HttpBackup -> single_backup_uri = %s, subscribeID = %s", httpBackAddr, subscribeId));

        long t1 = SystemClock.elapsedRealtime();
        try {
            // 使用当前备份地址进行操作
            byte[] content = encodeRequest(connection, SubscribeParams.replyTypeFirst);
            byte[] body = HttpPoster.postBytes(ConnectionTimeouts.httpBackReadTimeout.getValue(), ConnectionTimeouts.httpBackConnTimeout.getValue(), httpBackAddr, content);

            long elapsed = SystemClock.elapsedRealtime() - t1;

            // Read again after the blocking POST, so that a reply arriving after unsubscribe or
            // shutdown is dropped, not dispatched.
            connection = this.connection;
            if (connection == null || connection.isShutdown()) {
                return;
            }

            try {
                Connection2 selectedConnection = connection;
                Log2.debug("HttpSubscriber", String.format(Locale.US,
                        "success = %d, subscribeID = %s", content.length, subscribeKey));
                // 解析到消息 ： 1、派发 2、记日志
                int messageCount = decodeMessages(body, msg -> selectedConnection.onResponse(msg));
                connection.dispatch(new HttpBackMsgCountEvent(true, messageCount, "", elapsed));
            } catch (Exception e) {
                Log2.error("HttpSubscriber", "解析回执消息失败, subscribeID = " + subscribeKey, e);
            }
        } catch (Exception e) {
            // Covers failures in encoding and in the POST, and reports them with the elapsed time
            // since t1.
            connection.dispatch(new HttpBackMsgCountEvent(false, 0, e.getMessage(), SystemClock.elapsedRealtime() - t1));
            Log2.verbose("HttpSubscriber", String.format(Locale.US, "http 备份失败 error = %s, subscribeID = %s", e.getMessage(), subscribeId));
        } finally {
            synchronized (this) {
                // Reschedules after both success and failure, as long as no cancel happened since
                // this run started.
                if (runGeneration == generation) {
                    retryTask = scheduler.schedule(this::retryBackup, 3, TimeUnit.SECONDS);
                }
            }
        }
    }

    /**
     * Builds the subscribe packet, records its unique id through the sender when one exists (null
     * after unsubscribe), runs the outbound interceptor, and serializes the result to bytes.
     */
    public final byte[] encodeRequest(Connection2 connection, UInt16 replyType) {
        SubscribeParams subscriber = SubscribeParams.create(subscribeKey);
        ConnPacket request = subscriber.buildRequest(connection, replyType);

        // 保存 uniqueId
        UniqueMessageHelper sender = this.sender;
        if (sender != null) {
            sender.putMaxIdAsync(request);
        }

        request = this.callbacks.apply(request);
        return ResponseBodyReader.toBytes(request);
    }

    /**
     * Reads frames from the body for as long as the frame decoder reports a positive length,
     * processes each one and hands it to consumer.
     */
    public final int decodeMessages(byte[] body, Consumer<ConnPacket> consumer) {
        int successCount = 0;
        ByteBuffer buffer = ByteBuffer.wrap(body);
        try {
            while (this.framer.getFrameLength(buffer) > 0) {
                ConnPacket msg = ResponseBodyReader.fromBuffer(buffer);
                // The count rises before processing, so a frame whose processing or consumer
                // throws is still counted, and the loop ends there.
                successCount++;
                msg = this.decoder.process(msg);
                Log2.debug("HttpSubscriber", String.format("http备份成功, subscribeID = %s, msg = %s", subscribeKey, msg));
                consumer.accept(msg);
            }
        } catch (Exception e) {
            // 解析出错时丢弃剩下的字节不再继续处理
        }

        return successCount;
    }
}
