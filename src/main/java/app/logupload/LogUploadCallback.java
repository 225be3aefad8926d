/*
 * Receives one upload's events: start, byte progress, failure code and message, or result URL.
 */
package app.logupload;

public interface LogUploadCallback {

    void onFailure(int errorCode, String errorDesc);

    void onProgress(long count, long total);

    void onStart();

    void onSuccess(String url);
}
