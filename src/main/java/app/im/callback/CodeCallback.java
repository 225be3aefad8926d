/*
 * Single-method callback that receives one integer status code.
 */
package app.im.callback;

public interface CodeCallback {
    void onCode(int status);
}
