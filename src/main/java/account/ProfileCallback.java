package account;

import app.labels.IndexedLabel;

/**
 * A profile update on the server.
 */
public interface ProfileCallback {
    void onSuccess();

    /**
     * Called when the update fails, with the reason as an IndexedLabel.
     */
    void onError(IndexedLabel error);
}
