package logincallback;

import app.labels.IndexedLabel;

import com.google.gson.JsonElement;

/**
 * The fetch of the login result (the user model as JSON).
 */
public interface LoginCallback {
    void onSuccess(JsonElement loginResult);

    /**
     * The error holds a code and a message.
     */
    void onError(IndexedLabel error);
}
