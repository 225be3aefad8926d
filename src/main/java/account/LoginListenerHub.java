/*
 * Acts as a process-wide, lazily created hub that forwards each AuthEventListener event to every
 * registered listener in registration order. Adding and removing listeners and copying the set all
 * lock on the hub. Each event method iterates over that copy outside the lock and skips null
 * entries.
 */
package account;

import java.util.LinkedHashSet;

import auth.AuthEventListener;

public final class LoginListenerHub implements AuthEventListener {
    /**
     * volatile so that the double-checked read in getInstance sees a fully constructed hub.
     */
    public static volatile LoginListenerHub instance;

    /**
     * Double-checked locking. Only the first call, or calls that race with it, enter the
     * synchronized block, and just one instance is ever assigned.
     */
    public static LoginListenerHub getInstance() {
        if (instance == null) {
            synchronized (LoginListenerHub.class) {
                if (instance == null) {
                    instance = new LoginListenerHub();
                }
            }
        }
        return instance;
    }

    /**
     * The set is not synchronized. Events are dispatched over a snapshot taken under the hub's
     * lock, so listeners may be added or removed during dispatch.
     */
    public LinkedHashSet<AuthEventListener> listeners = new LinkedHashSet<>();

    /**
     * Copies the set under the hub's lock, so listener callbacks run without holding it.
     */
    private AuthEventListener[] snapshot() {
        synchronized (this) {
            return listeners.toArray(new AuthEventListener[0]);
        }
    }

    @Override
    public void onLoginStart() {
        for (AuthEventListener listener : snapshot()) {
            // LinkedHashSet accepts one null element, so a null added through addListener is
            // skipped here instead of causing a NullPointerException.
            if (listener != null) {
                listener.onLoginStart();
            }
        }
    }

    @Override
    public void onLoginSuccess() {
        for (AuthEventListener listener : snapshot()) {
            if (listener != null) {
                listener.onLoginSuccess();
            }
        }
    }

    @Override
    public void onLogout() {
        for (AuthEventListener listener : snapshot()) {
            if (listener != null) {
                listener.onLogout();
            }
        }
    }

    @Override
    public void onUserUpdate() {
        for (AuthEventListener listener : snapshot()) {
            if (listener != null) {
                listener.onUserUpdate();
            }
        }
    }

    @Override
    public void onAccountChanged() {
        for (AuthEventListener listener : snapshot()) {
            if (listener != null) {
                listener.onAccountChanged();
            }
        }
    }

    @Override
    public void onCleared() {
        for (AuthEventListener listener : snapshot()) {
            if (listener != null) {
                listener.onCleared();
            }
        }
    }

    /**
     * The set ignores duplicates, and a listener added during an event takes part only from the
     * next event on.
     */
    public void addListener(AuthEventListener listener) {
        synchronized (this) {
            listeners.add(listener);
        }
    }

    public void removeListener(AuthEventListener listener) {
        synchronized (this) {
            listeners.remove(listener);
        }
    }
}
