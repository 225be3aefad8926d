/*
 * Immutable record of a cancelled connection attempt: the type, target address, cause text and
 * elapsed cost passed in, plus cancelTime stamped from the wall clock at construction. toString
 * renders every field for logging.
 */
package app.net.connect;

import app.net.address.HostAddress;

/**
 * 连接取消
 */
public class ConnectCancel {

    public final String type;

    public final long cost;
    public final String cause;
    public final long cancelTime;

    public final HostAddress address;

    public ConnectCancel(String type, HostAddress address,
                         String cause,  long cost) {
        this.type = type;
        this.address = address;
        this.cost = cost;
        this.cause = cause;
        this.cancelTime = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        return "ConnectCancel(" +
                " type='" + type + '\'' +
                ", address=" + address +
                ", cause='" + cause + '\'' +
                ", cost=" + cost +
                ", cancelTime=" + cancelTime +
                " )";
    }
}
