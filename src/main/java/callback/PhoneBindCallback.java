package callback;

/**
 * The check of a bind code, which binds the phone.
 */
public interface PhoneBindCallback extends ResultCallback {
}
