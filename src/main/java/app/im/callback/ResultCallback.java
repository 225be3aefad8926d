/*
 * Callback that receives a wrapped MessageStatusListResult response, or an error code and message.
 */
package app.im.callback;

import chat.model.MessageStatusListResult;
import app.data.response.ResponseWrapper;

public interface ResultCallback {
    void onResult(ResponseWrapper<MessageStatusListResult> wrapper);
    void onError(int code, String message);
}
