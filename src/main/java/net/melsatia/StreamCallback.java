/*
 * Adds start, error-status and raw OkHttp Response hooks to the inherited progress listener.
 */
package net.melsatia;

import app.request.ProgressListener;

import okhttp3.Response;

public interface StreamCallback extends ProgressListener {

    void onStart();

    void onError(int statusCode, String errorMsg);

    void onResponse(String url, Response response);
}
