/*
 * Wraps a single cancel listener in a public, mutable field.
 */
package app.permission;

import androidx.core.os.CancellationSignal.OnCancelListener;

public class CallbackHolder {
    public OnCancelListener callback;

    public CallbackHolder(OnCancelListener callback) {
        this.callback = callback;
    }
}
