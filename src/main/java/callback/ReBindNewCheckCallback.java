package callback;

/**
 * The check of the new phone's code, which finishes a rebind.
 */
public interface ReBindNewCheckCallback extends ResultCallback {
}
