/*
 * Immutable record of a successful connection attempt with its type, address and caller-supplied
 * cost. successTime is stamped from System.currentTimeMillis at construction, and toString lists
 * every field for logging.
 */
package app.net.connect;

import app.net.address.HostAddress;

/**
 * 成功结果
 */
public class ConnectSuccess {

    public final String type;
    public final long cost;
    public final long successTime;

    public final HostAddress address;

    public ConnectSuccess(String type, HostAddress hostAddress,
                          long cost) {
        this.type = type;
        this.address = hostAddress;
        this.cost = cost;
        this.successTime = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        return "ConnectSuccess(" +
                " type='" + type + '\'' +
                ", address=" + address +
                ", cost=" + cost +
                ", successTime=" + successTime +
                " )";
    }
}
