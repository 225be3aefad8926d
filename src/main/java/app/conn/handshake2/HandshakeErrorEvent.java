/*
 * Holds a handshake type label and the exception that ended it in two final fields, with a
 * toString that prints both for logging.
 */
package app.conn.handshake2;

public class HandshakeErrorEvent {

    public final String type;

    public final Exception exception;

    public HandshakeErrorEvent(final String type, final Exception exp) {
        this.type = type;
        this.exception = exp;
    }

    @Override
    public String toString() {
        return "HandshakeErrorEvent{" +
                "type='" + type + '\'' +
                ", exp=" + exception +
                '}';
    }
}
