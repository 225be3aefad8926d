/*
 * Fans each exception out to every registered ExceptionListener, skipping null entries;
 * ConnectionHandler calls it after the state hub. A listener that throws stops delivery to those
 * after it.
 */
package app.connection3;

import java.util.concurrent.CopyOnWriteArraySet;

public final class ExceptionHub implements ExceptionListener {

    public final CopyOnWriteArraySet<ExceptionListener> listeners = new CopyOnWriteArraySet<ExceptionListener>();

    @Override
    public void onException(Throwable t) {
        for (ExceptionListener listener : listeners) {
            if (null != listener) {
                listener.onException(t);
            }
        }
    }

    public void addListener(ExceptionListener listener) {
        listeners.add(listener);
    }
}
