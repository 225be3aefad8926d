/*
 * Keeps one subscription key subscribed on a connection through two channels: a ConnSubscriber
 * that receives the caller's callback, and an HttpSubscriber subscribed without one. subscribe and
 * unsubscribe attach and detach a shared ConnStateListener. That listener forwards connection
 * events to ConnStateNotifier and also switches the HttpSubscriber. It drops the HttpSubscriber on
 * ready, on idle or on a matching successful subscribe result. It subscribes it again on
 * disconnect while a connection is still recorded. The connection field is the shared state that
 * tells the listener whether this subscriber is still active.
 */
package subscribe;

import app.conn.CallbackUtils;
import app.conn.ConnCallback;
import app.conn.Connection2;
import app.conn.handshake2.HandshakeResultEvent;
import app.connstate.ConnStateListener;
import app.connstate.ConnStateNotifier;
import app.event.subscribe.SubscribeResultEvent;
import app.events.LoginResultEvent;
import app.net.backup.HttpSubscriber;
import app.net.connect.AddressBatch;
import app.net.connect.ConnectFailureBatch;
import app.net.connect.ConnectReport;
import app.net.connect.ConnectSuccess;
import app.subscribe.ConnSubscriber;
import app.util.Log2;
import conn.codec.ConnPacket;
import tech.fenmeria.comm.conn.core.InkeConnException;
import tech.fenmeria.comm.conn.core.uint.UInt16;

import java.util.List;

public class Subscriber extends SubscriberBase {

    public final ConnSubscriber messageSender;
    public final HttpSubscriber dispatcher;
    public final ConnStateListener listener;
    /**
     * Volatile, so listener callbacks on any thread see the latest subscribe or unsubscribe. Null
     * means not subscribed.
     */
    public volatile Connection2 connection;
    /**
     * The identity hash tells apart log lines from several subscribers that share the same key.
     */
    public final String logTag = "Subscriber-" + System.identityHashCode(this);

    public Subscriber(String subscribeKey) {
        super(subscribeKey);
        this.messageSender = new ConnSubscriber(subscribeKey);
        this.dispatcher = new HttpSubscriber(subscribeKey);
        this.listener = createListener();
    }

    /**
     * Both subscriptions are dropped before re-subscribing, so calling this again moves them to
     * the new connection. The listener is removed from the old connection as well.
     */
    public void subscribe(Connection2 connection, ConnCallback callback) {
        Connection2 previous = this.connection;
        if (previous != null) {
            previous.removeListener(listener);
            messageSender.unsubscribe(null);
            dispatcher.unsubscribe(null);
        }
        Log2.warn(logTag, "subscribe: " + this.subscribeKey);
        this.connection = connection;
        connection.addListener(listener);
        // Only the ConnSubscriber receives the caller's callback; the HttpSubscriber is started at
        // once with none.
        messageSender.subscribe(connection, callback);
        dispatcher.subscribe(connection, null);
    }

    public void unsubscribe(ConnCallback callback) {
        Connection2 connection = this.connection;
        // The field is cleared before anything else, so a disconnect that arrives meanwhile no
        // longer re-subscribes the HttpSubscriber.
        this.connection = null;
        if (connection != null) {
            Log2.warn(logTag, "unsubscribe: " + this.subscribeKey);
            connection.removeListener(listener);
            messageSender.unsubscribe(callback);
            dispatcher.unsubscribe(null);
        } else {
            // Without a recorded connection, the callback gets failure code 2002 and nothing else
            // is touched.
            CallbackUtils.notifyFailure(callback, 2002,
                new InkeConnException("no connection"), null);
        }
    }

    /**
     * Static accessors that the anonymous listener uses to reach the live fields of its outer
     * Subscriber.
     */
    public static HttpSubscriber getDispatcher(Subscriber subscriber) {
        return subscriber.dispatcher;
    }

    public static Connection2 getConnection(Subscriber subscriber) {
        return subscriber.connection;
    }

    /**
     * The forwarding methods pass the listener itself, not the Subscriber, as the source to
     * ConnStateNotifier.
     */
    public final ConnStateListener createListener() {
        return new ConnStateListener() {
            @Override
            public void onConnected() {
                ConnStateNotifier.notifyConnected(this);
            }

            @Override
            public void onPayload(ConnectFailureBatch payload) {
                ConnStateNotifier.notifyPayload(this, payload);
            }

            @Override
            public void onStatus(AddressBatch status) {
                ConnStateNotifier.notifyStatus(this, status);
            }

            @Override
            public void onRequest(LoginResultEvent event) {
                ConnStateNotifier.notifyHandshake(this, event);
            }

            @Override
            public void onResponse(LoginResultEvent event) {
                ConnStateNotifier.notifyResult(this, event);
            }


            @Override
            public void onSendResult(HandshakeResultEvent event) {
                ConnStateNotifier.notifyAck(this, event);
            }

            @Override
            public void onAck(HandshakeResultEvent event) {
                ConnStateNotifier.notifyRequest(this, event);
            }

            @Override
            public void onReady() {
                // Ready and idle both stop the HttpSubscriber. It only runs again after
                // onDisconnected or a new subscribe.
                Subscriber.getDispatcher(Subscriber.this).unsubscribe(null);
            }

            @Override
            public void onIdle() {
                Subscriber.getDispatcher(Subscriber.this).unsubscribe(null);
            }

            @Override
            public void onDisconnected() {
                // Reads the field fresh, so a late disconnect after unsubscribe has cleared it
                // does nothing.
                Connection2 connection = Subscriber.getConnection(Subscriber.this);
                if (connection != null) {
                    Subscriber.getDispatcher(Subscriber.this).subscribe(connection, null);
                }
            }

            @Override
            public void onMessage(ConnPacket message) {
                ConnStateNotifier.notifyMessage(this, message);
            }

            @Override
            public void onTimeout(long elapsedTime) {
                ConnStateNotifier.notifyTimeout(this, elapsedTime);
            }

            @Override
            public void onError(ConnectReport report) {
                ConnStateNotifier.notifyError(this, report);
            }

            @Override
            public void onDelay(long delayTimeMillis) {
                ConnStateNotifier.notifyDelay(this, delayTimeMillis);
            }

            @Override
            public void onPacketsSent(ConnectSuccess socketAddress, List packets) {
                ConnStateNotifier.notifyPacketsSent(this, socketAddress, packets);
            }

            @Override
            public void onDevicesFound(List devices) {
                ConnStateNotifier.notifyDevices(this, devices);
            }

            @Override
            public void onBatchReceived(List batch) {
                ConnStateNotifier.notifyDeviceList(this, batch);
            }

            @Override
            public void onEvent(Object o) {
                if (o instanceof SubscribeResultEvent) {
                    SubscribeResultEvent event = (SubscribeResultEvent) o;
                    boolean success = event.success;
                    String subscribeKey = event.subscribeId;
                    UInt16 replyType = event.action;

                    // Only this subscriber's key counts; results for other keys on the same
                    // connection are ignored.
                    boolean sameKey = Subscriber.this.subscribeKey.equals(subscribeKey);

                    boolean responseMark = SubscribeParams.replyTypeFirst.equals(replyType)
                        || SubscribeParams.replyTypeThird.equals(replyType);

                    // For example, a successful result for this key with the second reply type
                    // leaves the HttpSubscriber running, while the first or third type stops it.
                    // Failed results never stop it.
                    if (success && sameKey && responseMark) {
                        Subscriber.getDispatcher(Subscriber.this).unsubscribe(null);
                    }
                }
            }
        };
    }
}
