/*
 * Timeout event for unsubscribe calls that fixes the TimeoutEvent code to 3, setting it apart from
 * SubscribeTimeoutEvent's 2 in the printed code field.
 */
package app.event.subscribe;

import app.net.address.HostAddress;
import scheduling.TimeoutEvent;

public class UnsubscribeTimeoutEvent extends TimeoutEvent {

    public UnsubscribeTimeoutEvent(long cost, String type, HostAddress address) {
        super(3, cost, type, address);
    }

    @Override
    public String toString() {
        return "UnsubscribeTimeoutEvent{" +
                "code=" + code +
                ", cost=" + cost +
                ", type='" + type + '\'' +
                ", address=" + address +
                '}';
    }

}
