/*
 * Callback that follows one message through onStart, onUpdate with a code and text, and onEnd.
 */
package app.im.callback;

import app.im.model.ChatMessage;

public interface ProgressCallback<T extends ChatMessage<?>> {
    void onStart(T message);
    void onUpdate(int code, String msg, T message);
    void onEnd(T message);
}
