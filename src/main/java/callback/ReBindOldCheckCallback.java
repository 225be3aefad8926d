package callback;

import app.labels.IndexedLabel;

/**
 * The check of the current phone's code in a rebind.
 */
public interface ReBindOldCheckCallback {
    /**
     * Unlike ResultCallback, success carries the seq_id that the next step needs.
     */
    void onSuccess(OldCheckResult result);

    void onError(IndexedLabel error);
}
