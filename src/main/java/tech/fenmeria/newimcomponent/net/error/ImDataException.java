/*
 * Unchecked exception with the four usual constructors, each passing its optional message and
 * cause straight to RuntimeException.
 */
package tech.fenmeria.newimcomponent.net.error;

public class ImDataException extends RuntimeException {
    public ImDataException() {
        super();
    }

    public ImDataException(String message) {
        super(message);
    }

    public ImDataException(String message, Throwable cause) {
        super(message, cause);
    }

    public ImDataException(Throwable cause) {
        super(cause);
    }
}
