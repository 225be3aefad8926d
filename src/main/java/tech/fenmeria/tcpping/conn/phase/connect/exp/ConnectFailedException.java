/*
 * Checked exception for a failed connect, kept outside the timeout hierarchy.
 */
package tech.fenmeria.tcpping.conn.phase.connect.exp;

public class ConnectFailedException extends Exception {
    public ConnectFailedException(String message) {
        super(message);
    }
}
