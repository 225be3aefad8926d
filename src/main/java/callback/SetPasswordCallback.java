package callback;

/**
 * Setting a password.
 */
public interface SetPasswordCallback extends ResultCallback {
}
