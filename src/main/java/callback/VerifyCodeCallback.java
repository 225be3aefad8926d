package callback;

/**
 * The check of a password-set code.
 */
public interface VerifyCodeCallback extends ResultCallback {
}
