/*
 * Contract for a typed message channel. It opens a session that reports open, failure and text
 * events to a Listener2, registers message listeners and observers, takes a byte-to-T decoder, and
 * passes inbound messages from onMessage to deliver with an ack callback.
 */
package app.channel2;

import app.callback2.AckCallback;
import app.events2.EventListener2;
import channel.ChannelMessageListener;
import app.net.address.HostAddress;
import app.pipeline.ChannelPipeline2;

public interface Channel2<T> {
    Session open(Listener2 listener2);

    void addListener2(ChannelMessageListener<T> listener2);

    void onMessage(T t, AckCallback ackCallback);

    void close();

    void start();

    void setDecoder(ChannelPipeline2<byte[], T> channelPipeline2);

    void deliver(T t, AckCallback ackCallback);

    void addObserver(EventListener2 eventListener2);

    HostAddress getAddress();

    String getId();

    String getType();

    void flush();

    boolean isActive();

    public interface Listener2 {
        void onOpen(long j);

        void onFailure(long j, Exception exc);

        void onText(long j, String str);
    }

    /**
     * Marker type with no methods; open returns it.
     */
    public interface Session {
    }
}
