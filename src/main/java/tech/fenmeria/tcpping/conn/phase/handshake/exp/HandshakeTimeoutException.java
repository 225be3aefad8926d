/*
 * Checked exception for handshake timeouts; extending TimeoutException lets one catch handle it
 * with the connect and login timeouts.
 */
package tech.fenmeria.tcpping.conn.phase.handshake.exp;

import tech.fenmeria.tcpping.conn.exp.TimeoutException;

public class HandshakeTimeoutException extends TimeoutException {
    public HandshakeTimeoutException(String message) {
        super(message);
    }

    public HandshakeTimeoutException(Throwable cause) {
        super(cause);
    }
}
