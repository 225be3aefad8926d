package tech.fenmeria.nvwahttp.base.error;

/**
 * A request object that can't be sent (no URL for it); nothing goes out.
 */
public class BadRequestException extends Exception {
    /**
     * Carries only a message; there is no cause.
     */
    public BadRequestException(String message) {
        super(message);
    }
}
