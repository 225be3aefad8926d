package callback;

import app.labels.IndexedLabel;

/**
 * A request of the user part that succeeds with nothing to hand on, or fails with a code and a
 * message.
 */
public interface ResultCallback {
    /**
     * Nothing is handed on; the empty subtypes only name which request finished.
     */
    void onSuccess();

    void onError(IndexedLabel error);
}
