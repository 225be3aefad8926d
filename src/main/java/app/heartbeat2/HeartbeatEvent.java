/*
 * Holds the result of one heartbeat in two final fields, a round-trip time in milliseconds and a
 * type string, which toString prints.
 */
package app.heartbeat2;

/**
 * 心跳事件
 */
public class HeartbeatEvent {

    public final long rttMillis;
    public final String type;

    public HeartbeatEvent(long rttMillis, String type) {
        this.rttMillis = rttMillis;
        this.type = type;
    }

    @Override
    public String toString() {
        return "HeartbeatEvent{" +
                "type=" + type +
                ", rtt=" + rttMillis +
                '}';
    }
}
