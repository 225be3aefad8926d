/*
 * Abstract channel that reshapes messages with an optional FilterChain. Inbound messages go
 * through the post-filters in onMessage and then to the subclass's deliver. Outbound messages go
 * through the pre-filters in send and are then dispatched to the message listeners held in the
 * ListenerSet. A separate EventDispatcher carries observer notifications, and the report and
 * notify methods pass records to it at once.
 */
package app.channel2;

import app.callback2.AckCallback;
import app.callback2.AckCallbacks;
import app.events2.EventDispatcher;
import app.events2.EventListener2;
import app.filter2.FilterChain;
import channel.ChannelMessageListener;
import app.pipeline.ChannelPipeline2;
import records.FailureRecord;
import records.RequestRecord;
import records.ResponseRecord;
import conn.codec.FrameDecoder;
import listeners.ListenerSet;

/**
 * 模板消息管道，负责将发/接收的消息根据过滤器规则改造成预期的数据格式
 */
public abstract class BaseChannel<T> implements Channel2<T> {
    /**
     * Null means no filtering. onMessage and send each copy it into a local once, so a single call
     * uses one chain even if setCodec runs meanwhile.
     */
    public FilterChain<T> codec;
    public volatile ChannelPipeline2<byte[], T> decoder = null;
    public volatile FrameDecoder ticker = null;
    /**
     * Both factory methods run in field initializers, before any subclass constructor body, so an
     * override must not depend on subclass fields.
     */
    public final EventDispatcher dispatcher = createDispatcher();
    public final ListenerSet<T> buffer = createBuffer();


    @Override
    public void onMessage(T t, AckCallback ackCallback) {
        FilterChain<T> filterChain = codec;
        T message = t;
        if (filterChain != null) {
            message = filterChain.runPostFilters(t);
        }
        if (message != null) {
            deliver(message, ackCallback);
        } else {
            // A null from the post-filters means the message was intercepted, so deliver is
            // skipped and the ack reports code -3 instead.
            AckCallbacks.notifyFailure(ackCallback, -3, "local intercepted");
        }
    }

    public void send(T t) {
        FilterChain<T> filterChain = codec;
        if (filterChain != null) {
            t = filterChain.runPreFilters(t);
        }
        // A message dropped by the pre-filters is discarded silently, because send has no ack to
        // report through.
        if (t != null) {
            buffer.dispatch(t);
        }
    }

    public void addListener2(ChannelMessageListener<T> channelMessageListener) {
        this.buffer.addListener(channelMessageListener);
    }

    @Override
    public void start() {
        // Removes every observer, so observers added with addObserver before start are lost.
        this.dispatcher.clearListeners();
    }

    @Override
    public void setDecoder(ChannelPipeline2<byte[], T> channelPipeline2) {
        this.decoder = channelPipeline2;
    }

    @Override
    public void addObserver(EventListener2 eventListener2) {
        this.dispatcher.addListener(eventListener2);
    }

    @Override
    public void flush() {
        // Removes every message listener, so later sends reach no one until addListener2 is called
        // again.
        this.buffer.clearListeners();
    }

    /**
     * Forwards the record to the dispatcher at once as a report; nothing is
     * kept for later.
     */
    public void reportError(FailureRecord record) {
        this.dispatcher.notifyReport(record);
    }

    public void reportRequest(RequestRecord record) {
        this.dispatcher.notifyError(record);
    }

    public void reportState(ResponseRecord record) {
        this.dispatcher.notifyState(record);
    }

    public ListenerSet<T> getListenerSet() {
        return buffer;
    }

    public void notifyEvent(Object obj) {
        this.dispatcher.notifyEvent(obj);
    }

    public ListenerSet<T> createBuffer() {
        return new ListenerSet<>();
    }

    public EventDispatcher createDispatcher() {
        return new EventDispatcher();
    }

    public void setTicker(FrameDecoder frameDecoder) {
        this.ticker = frameDecoder;
    }

    public void setCodec(FilterChain<T> filterChain) {
        this.codec = filterChain;
    }
}
