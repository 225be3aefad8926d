/*
 * Receives upload outcomes from TrackerUploader: failure messages as strings, and onFinish on
 * success.
 */
package app.tracker3;

public interface TrackerCallback {

    void onSuccess(String s);

    void onFailure(String s);

    void onFinish();
}
