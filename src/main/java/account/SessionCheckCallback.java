package account;

import app.labels.IndexedLabel;

/**
 * The session check, with the server's answer.
 */
public interface SessionCheckCallback {
    /**
     * data carries the session id to keep and whether it is valid.
     */
    void onSuccess(SessionCheckData data);

    void onError(IndexedLabel error);
}
