package callback;

import app.labels.IndexedLabel;

/**
 * A phone login, with the logged-in user.
 */
public interface UserModelStringCallback<T> {
    /**
     * Used for phone logins; visitor and platform logins use UserListCallback.
     */
    void onSuccess(T user);

    void onError(IndexedLabel error);
}
