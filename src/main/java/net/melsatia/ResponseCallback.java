/*
 * Receives either a failure status and cause, or success with URL, headers and data.
 */
package net.melsatia;

import okhttp3.Headers;

public interface ResponseCallback<T> {

    void onFailure(int statusCode, String errorMsg, Throwable t);

    void onSuccess(String url, Headers headers, T data);
}
