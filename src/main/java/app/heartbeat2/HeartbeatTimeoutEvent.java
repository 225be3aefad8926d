/*
 * A heartbeat timeout event: it passes the fixed value 4 as the first TimeoutEvent constructor
 * argument, along with the caller's cost, type and address, and toString prints the inherited
 * code, cost, type and address.
 */
package app.heartbeat2;

import app.net.address.HostAddress;
import scheduling.TimeoutEvent;

public class HeartbeatTimeoutEvent extends TimeoutEvent {

    /**
     * 心跳超时事件
     */
    public HeartbeatTimeoutEvent(long cost, String type, HostAddress address) {
        super(4, cost, type, address);
    }


    @Override
    public String toString() {
        return "HeartbeatTimeoutEvent{" +
                "code=" + code +
                ", cost=" + cost +
                ", type='" + type + '\'' +
                ", address=" + address +
                '}';
    }

}
