package tech.fenmeria.nvwahttp.base.error;

/**
 * A reply that could not be read as the app's envelope.
 */
public class BadResponseException extends Exception {
    /**
     * The cause keeps the error raised while reading the reply.
     */
    public BadResponseException(String message, Throwable cause) {
        super(message, cause);
    }
}
