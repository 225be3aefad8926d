/*
 * Passes each of four event kinds to every registered EventListener2, synchronously on the calling
 * thread. Listeners live in a CopyOnWriteArraySet, so a listener added twice is called once.
 * Adding or removing listeners during a notify does not affect the loop already running, which
 * walks a snapshot.
 */
package app.events2;

import java.util.concurrent.CopyOnWriteArraySet;

import records.FailureRecord;
import records.RequestRecord;
import records.ResponseRecord;

/**
 * 事件分发类
 */
public class EventDispatcher {

    public final CopyOnWriteArraySet<EventListener2> listeners;

    public EventDispatcher() {
        listeners = new CopyOnWriteArraySet<>();
    }

    /**
     * If a listener throws, the listeners after it in this pass are not called, and the exception
     * reaches the caller. Null entries, which the set accepts, are skipped.
     */
    public void notifyReport(final FailureRecord t) {
        for (EventListener2 listener : listeners) {
            if (listener == null) {
                continue;
            }
            listener.onReport(t);
        }
    }

    public void notifyError(final RequestRecord t) {
        for (EventListener2 listener : listeners) {
            if (listener == null) {
                continue;
            }
            listener.onError(t);
        }
    }

    public void notifyState(final ResponseRecord t) {
        for (EventListener2 listener : listeners) {
            if (listener == null) {
                continue;
            }
            listener.onState(t);
        }
    }

    public void notifyEvent(final Object t) {
        for (EventListener2 listener : listeners) {
            if (listener == null) {
                continue;
            }
            listener.onEvent(t);
        }
    }


    public void addListener(final EventListener2 listener) {
        listeners.add(listener);
    }


    public void clearListeners() {

        listeners.clear();
    }

    public void removeListener(final EventListener2 listener) {
        listeners.remove(listener);
    }
}
