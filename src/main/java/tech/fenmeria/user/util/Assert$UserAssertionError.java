/*
 * Package-private AssertionError subtype, constructed with or without a message.
 */
package tech.fenmeria.user.util;

/**
 * Assertion error.
 */
 class Assert$UserAssertionError extends AssertionError {
    public Assert$UserAssertionError() {
        super();
    }

    public Assert$UserAssertionError(String message) {
        super(message);
    }
}
