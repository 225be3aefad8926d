/*
 * Checked exception for login timeouts; extending TimeoutException lets one catch handle it with
 * connect and handshake timeouts.
 */
package tech.fenmeria.tcpping.conn.phase.login.exp;

import tech.fenmeria.tcpping.conn.exp.TimeoutException;

public class LoginTimeoutException extends TimeoutException {
    public LoginTimeoutException(String message) {
        super(message);
    }

    public LoginTimeoutException(Throwable cause) {
        super(cause);
    }
}
