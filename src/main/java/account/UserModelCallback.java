package account;

import app.labels.IndexedLabel;

/**
 * The fetch of the logged-in user's model.
 */
public interface UserModelCallback<T> {
    /**
     * T is the model type the caller expects the user to come as.
     */
    void onSuccess(T user);

    void onError(IndexedLabel error);
}
