/*
 * Describes a message to send over the connection. The nested builder fills in defaults: 3
 * retries, QoS 1, a 10-second timeout, a NO_OP callback and a sequential tag. Optional setters
 * override these defaults, and build() copies every builder field into the constructor. The
 * callback field is volatile and non-final, so it alone can be replaced after construction.
 */
package dispatch;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.comm.ResultCallback;

import tech.fenmeria.comm.conn.core.uint.UInt16;

/**
 * 通过连接发送的消息，包含消息id与payload。
 */
public class ConnMessage {

    /**
     * 消息Id。
     */
    public final UInt16 id;
    /**
     * 消息数据本身。
     */
    public final JSONObject payload;
    /**
     * 结果回调。
     */
    public volatile ResultCallback retryPolicy;
    /**
     * 消息发送给Connection 的时候，设置一个tag。
     */
    public final String tag;
    /**
     * MessageSender schedules a timeout only when this is greater than zero; zero or a negative
     * value means waiting for a response with no timer.
     */
    public final int timeoutSeconds;
    public final boolean reliable;

    /**
     * 设置最大重试的次数。
     */
    public final int maxRetries;
    /**
     * 设置QOS级别。
     */
    public final int qosLevel;

    /**
     * Arguments are positional; build() passes the builder's retryCount in as maxRetries.
     */
    public ConnMessage(UInt16 id, JSONObject payload, ResultCallback callback, String tag, int timeoutSeconds, boolean reliable, int maxRetries, int qosLevel) {
        this.payload = payload;
        this.id = id;
        this.retryPolicy = callback;
        this.tag = tag;
        this.timeoutSeconds = timeoutSeconds;
        this.reliable = reliable;
        this.maxRetries = maxRetries;
        this.qosLevel = qosLevel;
    }

    /**
     * 创建一个Message的Build。
     *
     * @param id id 消息的ID。
     * @param payload 消息的数据部分。
     * @return 返回一个Build。设置本对象其他参数。
     */
    public static ConnMessageBuilder create(UInt16 id, JSONObject payload) {
        return new ConnMessageBuilder(id, payload);
    }

    /**
     * ConnMessage 的Build。
     */
    public static class ConnMessageBuilder {

        /**
         * 默认序列号。
         */
        public final static AtomicInteger sequence = new AtomicInteger(0);

        public final UInt16 id;
        public final JSONObject payload;
        public ResultCallback retryPolicy;
        public String tag;
        public int timeoutSeconds;
        // 默认不可靠。
        public boolean reliable = false;
        public int retryCount;

        /**
         * Qos级别，默认1。
         */
        public int qosLevel;

        /**
         * Defaults are set before id and payload; the tag is drawn here, so every message built
         * from this one builder shares it.
         */
        public ConnMessageBuilder(UInt16 id, JSONObject payload) {
            this.retryCount = 3;
            this.qosLevel = 1;
            this.timeoutSeconds = 10;
            this.tag = nextTag();

            // 此处可设置是一个空实现的对象。
            this.retryPolicy = ResultCallback.NO_OP;

            this.id = id;
            this.payload = payload;
        }

        /**
         * Appends the shared static counter, so tags run conn-msg-0, conn-msg-1 and so on across
         * all builders; getAndIncrement keeps concurrent builders from drawing the same number.
         */
        public final String nextTag() {

            StringBuilder builder = new StringBuilder();
            builder.append("").append("conn-msg-").append(sequence.getAndIncrement());
            return builder.toString();
        }

        /**
         * 创建消息。回调函数为ResultCallback对象，接口中返回三个参数(int , string ,json)
         * @return 创建的ConnMessage。
         */
        public ConnMessage build() {
            // The builder has no setter for reliable, so it reaches the message as false unless
            // the public field was assigned directly.
            return new ConnMessage(this.id, this.payload, this.retryPolicy, this.tag, this.timeoutSeconds, this.reliable, this.retryCount, this.qosLevel);
        }

        /**
         * 外部设置消息的结果回调。如果websocket出错，app需要知道。
         *
         * @param retryPolicy 结果回调。
         * @return 返回自身，方便外部提供的Fluent风格的调用写法。
         */
        public ConnMessageBuilder setRetryPolicy(ResultCallback retryPolicy) {
            // There is no null check here; MessageSender calls onResult on this value directly, so
            // it should not be null.
            this.retryPolicy = retryPolicy;
            return this;
        }

        /**
         * 设置最大的重试次数。
         *
         * @param retryCount  重试的次数。
         * @return  build自身的实例。
         */
        public ConnMessageBuilder setRetryCount(int retryCount) {
            // Stored as maxRetries in the built message; the value is not range-checked.
            this.retryCount = retryCount;
            return this;
        }

        /**
         * 设置消息的QOS级别。
         *
         * @param qosLevel QOS级别。
         * @return 自身的实例，对象为ConnMessageBuilder。
         */
        public ConnMessageBuilder setQosLevel(int qosLevel) {
            this.qosLevel = qosLevel;
            return this;
        }

        /**
         * 设置发送消息的超时时间。
         *
         * @param timeoutSeconds 最大的超时时间。

         * @return 返回自身的实例。
         */
        public ConnMessageBuilder setTimeoutSeconds(int timeoutSeconds) {
            this.timeoutSeconds = timeoutSeconds;
            return this;
        }
    }
}
