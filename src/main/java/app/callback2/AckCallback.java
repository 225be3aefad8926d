/*
 * Callback contract for an operation that either succeeds or fails with a numeric code and cause
 * text.
 */
package app.callback2;

public interface AckCallback {

    void onSuccess();

    void onFailure(int code, String cause);

}
