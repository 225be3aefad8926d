package app.permission;

import cancel.CancelCallback;

/**
 * Mutable holder so a cancel callback can be swapped or cleared after being handed out.
 */
public class CallbackHolder {
    public CancelCallback callback;

    public CallbackHolder(CancelCallback callback) {
        this.callback = callback;
    }
}
