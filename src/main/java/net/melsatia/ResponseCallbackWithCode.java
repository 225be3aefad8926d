/*
 * Receives a failure status and cause, or success with URL, response code, headers and data.
 */
package net.melsatia;

import okhttp3.Headers;

public interface ResponseCallbackWithCode<T> {

    void onFailure(int statusCode, String message, Throwable t);

    void onSuccess(String url, int responseCode, Headers headers, T data);
}
