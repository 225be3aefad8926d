/*
 * Sends a ConnMessage through the connection manager and waits for the matching reply on the
 * channel. send delegates to sendRequest, which hands the id and payload to request(); a null
 * packet ends the send there. Otherwise sendWithTimeout registers a subscriber and, when
 * timeoutSeconds is positive, schedules a timer on the config's executor. A matching response
 * unregisters the subscriber, cancels the timer and reports to the message's callback; a firing
 * timer unregisters the subscriber and reports a timeout. The AtomicReference holding the timer
 * future is the state shared by the subscriber, the timer and the returned handle.
 */
package dispatch;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

import app.conn.ConnCallback;
import app.conn.ConnManager;
import app.conn.Connection2;
import app.event.EventSubscriber;
import app.util.CoreUtils;
import app.util.Log2;
import app.config.AppEnv;
import app.config.ClientConfig;
import conn.codec.ConnPacket;
import json.busbuf.BusBufListener;
import json.busbuf.BusBufParser;

import tech.fenmeria.comm.conn.core.uint.UInt16;

/**
 * 消息发送的封装。
 * 消息发送的Helper帮助，是一个SDK 架构层的对象。
 */
public class MessageSender {

    /**
     * 消息匹配器接口
     */
    public final MessageMatcher matcher;

    /**
     * Connection的连接管理
     */
    public final ConnManager connection;

    /**
     * Connection websocket生命周期中的访问回调。
     */
    public final Connection2 channel;

    /**
     * 提供超时调度器的配置。
     */
    public final ClientConfig scheduler;

    /**
     * 创建消息发送Sender的对象。
     *
     * @param connection 连接管理 ，可以创建连接的时候，进行设置。
     */
    public MessageSender(ConnManager connection) {
        // Default matching compares the sequence numbers of the sent and received packets.
        this(connection, IdMatcher.INSTANCE);
    }

    /**
     * 创建一个消息发送Sender对象。
     *
     * @param connection 连接管理，创建连接
     * @param matcher    MessageMatcher的实例
     */
    public MessageSender(ConnManager connection, MessageMatcher matcher) {
        this.matcher = matcher;
        this.connection = connection;
        this.scheduler = AppEnv.getConfig();
        // The channel is taken from the manager once, here, and used for every later add and
        // remove.
        this.channel = connection.getConnection();
    }

    /**
     * 消息发送的时候，出现超时。
     *
     * @param listener   取消的EventSubscriber
     * @param connection 超时的消息
     */
    private void onTimeout(EventSubscriber listener, ConnMessage connection) {
        // Unregisters the subscriber, then reports code 1001 with an empty message and no data.
        this.channel.removeMessage(listener);

        //通知本次请求超时。
        connection.retryPolicy.onResult(1001, "", null);
    }

    /**
     * 取消Timeout的流程。
     *
     * @param listener     用于监听restResponse的响应。
     * @param timeoutFuture 超时的信号Future。
     */
    private void cancelTimeout(EventSubscriber listener, AtomicReference<ScheduledFuture<?>> timeoutFuture) {
        this.channel.removeMessage(listener);

        ScheduledFuture<?> oldFuture = timeoutFuture.get();
        // A future that is absent, already run or already cancelled is left alone; cancel(true)
        // may interrupt a timer task that is running.
        if (oldFuture != null && !oldFuture.isDone()) {
            oldFuture.cancel(true);
        }
    }

    /**
     * 核心方法。后台发送消息的时候，如果能够在一定时间内，拿到匹配的上行消息，那么就取消定时器。
     * 否则通知应用层。
     *
     * @param connMessage 需要发送到后台的消息。
     * @param packet       已发送的消息包。
     * @return 发送消息，获取到后台的任务。
     */
    public final Cancelable sendWithTimeout(ConnMessage connMessage, final ConnPacket packet) {

        // Starts null and stays null when no timer is scheduled, so readers check for null before
        // cancelling.
        final AtomicReference<ScheduledFuture<?>> timeoutFuture = new AtomicReference<>(null);
        EventSubscriber listener = new EventSubscriber() {
            @Override
            public void onEvent(ConnPacket response) {

                // With IdMatcher, a response matches only when both packets have a seq and their
                // values are equal.
                if (!matcher.matches(packet, response)) {
                    return;
                }

                Log2.debug("SendEx", "收到上行消息回包，数据为：" + response);

                // Stopping the timer keeps onTimeout from also reporting 1001 after the response
                // was delivered.
                ScheduledFuture<?> oldFuture = timeoutFuture.get();
                if (oldFuture != null && !oldFuture.isDone())
                    oldFuture.cancel(true);

               channel.removeMessage(this);

                //解析消息体。获取后台下行的状态码。 app层取到的时候从其中拿出错误码。
                JSONObject headerJson = response.getBodyJson();
                UInt16 resCode = response.resCode;
                // A response without resCode reports -1; otherwise its value is passed on as is.
                int errCode = (resCode != null) ? resCode.getValue() : -1;


                /**
                 * 解析BusBuf 结构的数据。
                 */
                BusBufParser.parseBusBuf(headerJson, new BusBufListener() {


                    @Override
                    public void onBusBufObject(JSONObject obj) {

                        // 回调的结果。根据其中的app数据来就行。
                        String errTag = CoreUtils.hasDefaultType(response) ? "" : "" ;
                        connMessage.retryPolicy.onResult(errCode, errTag , obj);
                    }

                    @Override
                    public void onError(String err) {

                        String errTag = CoreUtils.hasDefaultType(response) ? "" : "" ;
                        err = errTag + err;
                        // Parse failures report the parser's message with the same errCode and no
                        // data.
                        connMessage.retryPolicy.onResult(errCode, err, null);
                    }
                });

            }
        };

        // The subscriber is registered before the timer starts, so a firing timer has a subscriber
        // to remove.
        this.channel.addMessage(listener);

        if (connMessage.timeoutSeconds > 0) {
            // With the builder default of 10 seconds, onTimeout runs 10 seconds after this call
            // unless a matching response cancels it first.
            ScheduledFuture<?> future = scheduler.getExecutor().schedule(
                    () -> {
                        onTimeout(listener, connMessage);
                    },
                    connMessage.timeoutSeconds,
                    TimeUnit.SECONDS);
            timeoutFuture.set(future);
        }

        return Cancelable.create(() -> {
            cancelTimeout(listener, timeoutFuture);
        });
    }

    /**
     * 上行消息发送的底层代码。
     * 直接通过Connection 进行消息的发送。
     *
     * @param connMessage 发送到后台消息。
     * @return 返回Task的异步句柄。
     */
    public final Cancelable sendRequest(ConnMessage connMessage) {

        ConnPacket packet = this.connection.request(connMessage.id, connMessage.payload, new ConnCallback() {
            @Override
            public void onFailure(int errCode,Throwable cause , JSONObject headerJson) {
                // A failure without a cause reports an empty message along with the error code and
                // header.
                String err = (cause == null) ? "" : cause.getMessage();
                connMessage.retryPolicy.onResult(errCode, err, headerJson);
            }

            /**
             * 只打印其中Tag.
             * @param data 返回的数据。
             */
            @Override
            public void onSuccess(JSONObject data) {
                // Success only logs the tag; the result reaches the callback through the
                // subscriber in sendWithTimeout.
                Log2.debug("SendEx", "" + connMessage.tag);
            }
        });

        // No packet: no logged-in channel took it, and the callback has had the failure.
        if (packet == null) {
            return Cancelable.NONE;
        }
        return sendWithTimeout(connMessage, packet);
    }

    /**
     * 发送消息到后台。
     *
     * @param msg 发往后台的消息体。
     * @return 返回异步句柄。
     */
    public Cancelable send(ConnMessage msg) {
        return sendRequest(msg);
    }
}
