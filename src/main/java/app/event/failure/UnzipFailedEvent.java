/*
 * Immutable event describing a packet that failed to decompress, carrying the exception, the
 * packet and three descriptive strings.
 */
package app.event.failure;

import conn.codec.ConnPacket;

public class UnzipFailedEvent {

    public final Exception cause;
    public final ConnPacket message;
    public final String type;
    public final String info;
    public final String extra;

    public UnzipFailedEvent(Exception cause, ConnPacket message, String type, String info, String extra) {
        this.cause = cause;
        this.message = message;
        this.type = type;
        this.info = info;
        this.extra = extra;
    }

    @Override
    public String toString() {
        // info and extra are left out of the text form; only cause, packet and type are printed.
        return "UnzipFailedEvent{" +
                "cause=" + cause +
                ", msg=" + message +
                ", type='" + type + '\'' +
                '}';
    }

}
