/*
 * Timeout event for a login attempt; it passes a fixed 1 as the first TimeoutEvent argument,
 * followed by cost, type and address.
 */
package app.events;

import app.net.address.HostAddress;
import scheduling.TimeoutEvent;

public class LoginTimeoutEvent extends TimeoutEvent {
    public LoginTimeoutEvent(long cost, String type, HostAddress address) {
        super(1, cost, type, address);
    }

    @Override
    public String toString() {
        return "LoginTimeoutEvent{" +
            "code=" + this.code +
            ", cost=" + this.cost +
            ", type='" + this.type + '\'' +
            ", address=" + this.address +
        '}';
    }
}
