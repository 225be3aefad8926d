/*
 * Immutable record of one timeout: a code, the cost, a type label and the host address, with a
 * toString for logging.
 */
package scheduling;

import app.net.address.HostAddress;

public class TimeoutEvent {
    public final int code;
    public final long cost;
    public final String type;
    public final HostAddress address;

    public TimeoutEvent(int code, long cost, String type, HostAddress address) {
        this.code = code;
        this.cost = cost;
        this.type = type;
        this.address = address;
    }

    @Override
    public String toString() {
        return "TimeoutEvent{" +
                "code=" + code +
                ", cost=" + cost +
                ", type='" + type + '\'' +
                ", address=" + address +
                '}';
    }
}
