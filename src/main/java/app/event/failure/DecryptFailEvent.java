/*
 * Immutable event describing a packet that failed to decrypt, carrying the error, the packet and
 * three descriptive strings.
 */
package app.event.failure;

import conn.codec.ConnPacket;

public class DecryptFailEvent {

    public final Throwable cause;
    public final ConnPacket message;
    public final String type;
    public final String info;
    public final String extra;

    public DecryptFailEvent(Throwable cause, ConnPacket message, String type, String info, String extra) {
        this.cause = cause;
        this.message = message;
        this.type = type;
        this.info = info;
        this.extra = extra;
    }

    @Override
    public String toString() {
        // info and extra are left out of the text form; only cause, packet and type are printed.
        return "DecryptFailEvent{" +
                "cause=" + cause +
                ", msg=" + message +
                ", type='" + type + '\'' +
                '}';
    }

}
