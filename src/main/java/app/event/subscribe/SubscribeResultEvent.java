/*
 * Reports the result of a subscribe-related call together with the inherited subscribe id and
 * type. It holds the action and response code as unsigned 16-bit values, a success flag and the
 * elapsed cost. It also holds the host and port as strings.
 */
package app.event.subscribe;

import tech.fenmeria.comm.conn.core.uint.UInt16;

public class SubscribeResultEvent extends SubscribeBaseEvent {

    /**
     * These fields are final, unlike the inherited subscribeId and type, which stay mutable.
     */
    public final UInt16 action;
    public final boolean success;
    public final UInt16 resCode;
    public final long cost;
    public final String host;
    public final String port;

    public SubscribeResultEvent(UInt16 action, boolean success, UInt16 resCode, long cost, String subscribeId, String type, String host, String port) {
        super(subscribeId, type);
        this.action = action;
        this.success = success;
        this.resCode = resCode;
        this.cost = cost;
        this.host = host;
        this.port = port;
    }

    @Override
    public String toString() {
        return "SubscribeResultEvent{" +
                "subscribeID='" + subscribeId + '\'' +
                ", type='" + type + '\'' +
                ", action=" + action +
                ", success=" + success +
                ", resCode=" + resCode +
                ", cost=" + cost +
                ", host='" + host + '\'' +
                ", port='" + port + '\'' +
                '}';
    }

}
