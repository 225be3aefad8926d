package app.callback;

/**
 * Callback that supports canceling.
 */
public interface Cancellable {
    /**
     * Cancels the operation.
     *
     * @throws Exception on error
     */
    void cancel() throws Exception;
}
