package account;

import app.labels.IndexedLabel;

/**
 * Saving the user model in the local login cache.
 */
public interface VoidCallbackSave {
    /**
     * The save hands nothing back: it only succeeds or fails.
     */
    void onSuccess();

    void onError(IndexedLabel error);
}
