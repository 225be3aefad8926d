/*
 * Unchecked exception whose four constructors pass an optional message and cause straight to
 * RuntimeException, so callers need not declare it.
 */
package tech.fenmeria.storage.pickle;

public class PickleException extends RuntimeException {
    public PickleException() {
        super();
    }

    public PickleException(String message) {
        super(message);
    }

    public PickleException(String message, Throwable cause) {
        super(message, cause);
    }

    public PickleException(Throwable cause) {
        super(cause);
    }
}
