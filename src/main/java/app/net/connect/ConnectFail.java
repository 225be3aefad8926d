/*
 * Immutable record of a failed connection attempt, holding the type, the address, the throwable
 * that caused it and the cost given by the caller. failedTime is read from
 * System.currentTimeMillis when the object is built, not when the failure happened.
 */
package app.net.connect;

import app.net.address.HostAddress;

/**
 * 失败结果
 */
public class ConnectFail {

    public final String type;

    public final long cost;
    public final Throwable cause;
    public final long failedTime;

    public final HostAddress address;

    public ConnectFail(String type, HostAddress hostAddress,
                       Throwable cause,  long cost) {
        this.type = type;
        this.address = hostAddress;
        this.cost = cost;
        this.cause = cause;
        this.failedTime = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        return "ConnectFail(" +
                " type='" + type + '\'' +
                ", address=" + address +
                ", cause=" + cause +
                ", cost=" + cost +
                ", failedTime=" + failedTime +
                " )";
    }
}
