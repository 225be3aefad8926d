package callback;

/**
 * The request for a code to bind a phone.
 */
public interface PhoneBindCodeCallback extends ResultCallback {
}
