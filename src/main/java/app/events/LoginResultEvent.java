/*
 * Outcome of one login attempt: success flag, server result code, time cost, type, uid and host
 * address. Every field is final except text, and toString prints them all for logging.
 */
package app.events;

import app.net.address.HostAddress;
import tech.fenmeria.comm.conn.core.uint.UInt16;

public class LoginResultEvent {
    public final boolean success;
    public final UInt16 resCode;
    public final HostAddress address;
    public final long cost;
    public final long uid;
    public final String type;
    public String text;

    /**
     * Arguments come in a different order from the fields: text second, hostAddr last.
     */
    public LoginResultEvent(boolean success, String text, UInt16 resCode, long cost, String type, long uid, HostAddress hostAddr) {
        this.success = success;
        this.text = text;
        this.resCode = resCode;
        this.cost = cost;
        this.type = type;
        this.uid = uid;
        this.address = hostAddr;
    }

    @Override
    public String toString() {
        return "LoginResultEvent{" +
            "success=" + this.success +
            ", resCode=" + this.resCode +
            ", text='" + this.text + '\'' +
            ", cost=" + this.cost +
            ", type='" + this.type + '\'' +
            ", uid=" + this.uid +
            ", address=" + this.address +
        '}';
    }
}
