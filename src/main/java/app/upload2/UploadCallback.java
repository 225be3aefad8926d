/*
 * Listener for upload progress; UploadClient posts each call to the main thread, with error codes
 * such as 1001 or 1004.
 */
package app.upload2;

import okhttp3.Headers;

public interface UploadCallback {
    void onError(int i, String str);

    void onComplete(String str, String str2, Headers headers);

    void onProgress(long j, long j2);

    void onStart();
}
