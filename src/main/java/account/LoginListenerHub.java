package account;

import java.util.LinkedHashSet;

import auth.AuthEventListener;

/**
 * Fans each auth event out to the registered listeners in the order they were added. A listener is
 * stored at most once, since the set ignores duplicates.
 */
public final class LoginListenerHub implements AuthEventListener {
    public static volatile LoginListenerHub instance;

    /**
     * Double-checked locking, which relies on the instance field being volatile.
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
     * The set is not synchronized. Adding or removing a listener while an event is being
     * dispatched throws ConcurrentModificationException.
     */
    public LinkedHashSet<AuthEventListener> listeners = new LinkedHashSet<>();

    @Override
    public void onLoginStart() {
        for (AuthEventListener listener : listeners) {
            if (listener != null) {
                listener.onLoginStart();
            }
        }
    }

    @Override
    public void onLoginSuccess() {
        for (AuthEventListener listener : listeners) {
            // A null listener can be added through addListener, and it is skipped here.
            if (listener != null) {
                listener.onLoginSuccess();
            }
        }
    }

    @Override
    public void onLogout() {
        for (AuthEventListener listener : listeners) {
            if (listener != null) {
                listener.onLogout();
            }
        }
    }

    @Override
    public void onUserUpdate() {
        for (AuthEventListener listener : listeners) {
            if (listener != null) {
                listener.onUserUpdate();
            }
        }
    }

    @Override
    public void onAccountChanged() {
        for (AuthEventListener listener : listeners) {
            if (listener != null) {
                listener.onAccountChanged();
            }
        }
    }

    @Override
    public void onCleared() {
        for (AuthEventListener listener : listeners) {
            if (listener != null) {
                listener.onCleared();
            }
        }
    }

    public void addListener(AuthEventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(AuthEventListener listener) {
        listeners.remove(listener);
    }
}
