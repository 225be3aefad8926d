/*
 * Checked exception for a failed login, kept outside the timeout hierarchy.
 */
package tech.fenmeria.tcpping.conn.phase.login.exp;

public class LoginFailedException extends Exception {
    public LoginFailedException(String message) {
        super(message);
    }
}
