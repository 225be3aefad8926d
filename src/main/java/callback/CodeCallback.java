package callback;

/**
 * The request for a login or password-set code.
 */
public interface CodeCallback extends ResultCallback {
}
