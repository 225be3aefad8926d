/*
 * Carries the outcome of one handshake as public final fields: whether it succeeded, a 16-bit
 * response code, a cost, a type label, a uid, free-text detail and the peer address. The
 * constructor sets every field once and readers use the fields directly. toString prints every
 * field and wraps the type, detail and address in single quotes.
 */
package app.conn.handshake2;

import app.net.address.HostAddress;
import tech.fenmeria.comm.conn.core.uint.UInt16;

public final class HandshakeResultEvent {

    public final boolean success;

    public final UInt16 resCode;

    public final long cost;

    public final String type;

    public final long uid;

    public final String detail;

    public final HostAddress address;

    /**
     * The req argument is stored as resCode, and suc as success; the other arguments keep their
     * field names.
     */
    public HandshakeResultEvent(final boolean suc, final UInt16 req, final long cost,
                                final String type, final long uid, final String detail, HostAddress address) {
        this.success = suc;
        this.resCode = req;
        this.cost = cost;
        this.type = type;
        this.uid = uid;
        this.detail = detail;
        this.address = address;
    }

    @Override
    public String toString() {
        return "HandshakeResultEvent{" +
                "success=" + success +
                ", resCode=" + resCode +
                ", cost=" + cost +
                ", type='" + type + '\'' +
                ", uid=" + uid +
                ", detail='" + detail + '\'' +
                ", address='" + address + '\'' +
                '}';
    }
}
