package callback;

/**
 * The deletion of the account.
 */
public interface LogoffCallback extends ResultCallback {
}
