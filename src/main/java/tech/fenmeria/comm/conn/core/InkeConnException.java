/*
 * Unchecked connection errors: the base type extends RuntimeException, so callers need not declare
 * it, and the nested subtypes let a caller catch one cause, such as a missing channel factory, no
 * network, or an invalid or missing address.
 */
package tech.fenmeria.comm.conn.core;

public class InkeConnException extends RuntimeException {
    public InkeConnException(String detailMessage) {
        super(detailMessage);
    }

    public InkeConnException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public InkeConnException(Throwable throwable) {
        super(throwable);
    }

    public static class NoChannelFactoryException extends InkeConnException {
        public NoChannelFactoryException(String type) {
            // For type "tcp" the message reads "No tcp Channel Factory".
            super(String.format("No %s Channel Factory", type));
        }
    }

    public static class NoNetWorkException extends InkeConnException {

        public NoNetWorkException() {
            super("No Network");
        }

        /**
         * Keeps the cause; the message comes from the cause, as Throwable(Throwable) does.
         */
        public NoNetWorkException(Throwable throwable) {
            super(throwable);
        }
    }

    public static class InvalidConnAddressException extends InkeConnException {
        public InvalidConnAddressException(String detailMessage) {
            super(detailMessage);
        }
    }

    public static class NoConnAddressException extends InkeConnException {
        public NoConnAddressException(String detailMessage) {
            super(detailMessage);
        }
    }
}
