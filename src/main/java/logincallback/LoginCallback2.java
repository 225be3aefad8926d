package logincallback;

import app.labels.IndexedLabel;

import com.google.gson.JsonElement;

/**
 * A login, with the login result (the user model as JSON) once the profile is loaded.
 */
public interface LoginCallback2 {
    void onSuccess(JsonElement loginResult);

    /**
     * From EventDispatcher: -10000 for request errors, -10001 for empty data, otherwise the
     * server's code.
     */
    void onError(IndexedLabel error);
}
