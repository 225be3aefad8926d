/*
 * Timeout event for subscribe calls that fixes the TimeoutEvent code to 2, setting it apart from
 * UnsubscribeTimeoutEvent's 3 in the printed code field.
 */
package app.event.subscribe;

import app.net.address.HostAddress;
import scheduling.TimeoutEvent;

public class SubscribeTimeoutEvent extends TimeoutEvent {

    public SubscribeTimeoutEvent(long cost, String type, HostAddress address) {
        super(2, cost, type, address);
    }

    @Override
    public String toString() {
        return "SubscribeTimeoutEvent{" +
                "code=" + code +
                ", cost=" + cost +
                ", type='" + type + '\'' +
                ", address=" + address +
                '}';
    }

}
