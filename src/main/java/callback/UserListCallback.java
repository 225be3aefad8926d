package callback;

import app.labels.IndexedLabel;

/**
 * A visitor or platform login, with the logged-in user.
 */
public interface UserListCallback<T> {
    /**
     * Same shape as UserModelStringCallback, but kept apart for visitor and platform logins.
     */
    void onSuccess(T user);

    void onError(IndexedLabel error);
}
