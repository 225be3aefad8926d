/*
 * Builds a timeout event for a handshake from its cost, type label and address, passing 0 as the
 * first TimeoutEvent argument. toString prints code, cost, type and address.
 */
package app.conn.handshake2;

import app.net.address.HostAddress;
import scheduling.TimeoutEvent;

public class HandshakeTimeoutEvent extends TimeoutEvent {

    public HandshakeTimeoutEvent(final long cost, final String type, final HostAddress address) {
        super(0, cost, type, address);
    }

    @Override
    public String toString() {
        return "HandshakeTimeoutEvent{" +
                "code=" + code +
                ", cost=" + cost +
                ", type='" + type + '\'' +
                ", address=" + address +
                '}';
    }
}
