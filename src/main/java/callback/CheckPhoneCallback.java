package callback;

import app.labels.IndexedLabel;

/**
 * The account status check: whether the account supports the target asked about.
 */
public interface CheckPhoneCallback {
    /**
     * The answer is a boxed Boolean, so the type allows a null answer.
     */
    void onSuccess(Boolean targetSupport);

    void onError(IndexedLabel error);
}
