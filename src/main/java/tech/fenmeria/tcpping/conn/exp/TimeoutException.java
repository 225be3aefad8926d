/*
 * Checked exception base; one catch of it covers the connect, handshake and login timeout
 * subclasses.
 */
package tech.fenmeria.tcpping.conn.exp;

public class TimeoutException extends Exception {
    public TimeoutException(String message) {
        super(message);
    }

    public TimeoutException(Throwable cause) {
        super(cause);
    }
}
