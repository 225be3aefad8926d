/*
 * Checked exception for a failed handshake, kept outside the timeout hierarchy.
 */
package tech.fenmeria.tcpping.conn.phase.handshake.exp;

public class HandshakeFailedException extends Exception {
    public HandshakeFailedException(String message) {
        super(message);
    }
}
