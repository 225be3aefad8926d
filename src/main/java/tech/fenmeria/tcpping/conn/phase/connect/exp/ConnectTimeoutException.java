/*
 * Checked exception for connect timeouts; extending TimeoutException lets one catch handle it with
 * the handshake and login timeouts.
 */
package tech.fenmeria.tcpping.conn.phase.connect.exp;

import tech.fenmeria.tcpping.conn.exp.TimeoutException;

public class ConnectTimeoutException extends TimeoutException {
    public ConnectTimeoutException(String message) {
        super(message);
    }

    public ConnectTimeoutException(Throwable cause) {
        super(cause);
    }
}
