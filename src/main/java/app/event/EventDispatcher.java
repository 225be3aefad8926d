/*
 * Fans each packet out to every subscriber on a private single-thread executor, so dispatch
 * returns at once and packets are delivered in the order they were submitted.
 */
package app.event;

import conn.codec.ConnPacket;

import app.util.CoreUtils;

import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EventDispatcher {
    /**
     * A copy-on-write set, so adding the same subscriber twice keeps one entry, and subscribe or
     * unsubscribe can be called from any thread.
     */
    public final CopyOnWriteArraySet<EventSubscriber> subscribers;
    public final ExecutorService executor;

    public EventDispatcher() {
        subscribers = new CopyOnWriteArraySet<>();
        executor = Executors.newSingleThreadExecutor();
    }

    public static void dispatchTo(ConnPacket packet, EventSubscriber subscriber) {
        subscriber.onEvent(packet);
    }

    private void dispatchAll(ConnPacket packet) {
        CoreUtils.forEachItem(subscribers, (item) -> dispatchTo(packet, item));
    }

    public void subscribe(EventSubscriber subscriber) {
        subscribers.add(subscriber);
    }

    public void unsubscribeAll() {
        subscribers.clear();
    }

    public void dispatch(ConnPacket packet) {
        executor.submit(() -> dispatchAll(packet));
    }

    public void unsubscribe(EventSubscriber subscriber) {
        subscribers.remove(subscriber);
    }
}
