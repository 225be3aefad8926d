/*
 * Hands over updated user profile JSON.
 */
package app.user;

import com.google.gson.JsonElement;

public interface UserDataCallback {
    void onUserUpdated(JsonElement jsonElement);
}
