package net.tcpping;

import org.json.JSONObject;

import inke.protocol.ProtocolPacket;
import tech.fenmeria.tcpping.conn.codec.uint.UInt16;
import unsigned.UInt32;

/**
 * Builds the TCP ping's packets for one connection: the protocol version, that connection's session
 * and user id, a sequence number of its own (1 to 65534, then round again) and the JSON body.
 */
public class TcpPingMessageFactory {

    public final UInt16 version;
    public final UInt32 session;
    public final UInt32 uid;
    private int counter = 0;

    public TcpPingMessageFactory(UInt16 version, UInt32 session, long uid) {
        this.version = version;
        // A null session becomes zero so the header can always be written.
        this.session = session == null ? UInt32.ZERO : session;
        // The header's uid field has 32 bits.
        this.uid = UInt32.fromLong(uid & 0xFFFFFFFFL);
    }

    /**
     * Synchronized so two threads building packets at once never get the same number.
     */
    public synchronized UInt16 nextSeq() {
        // Runs 1 to 65534 and wraps: 65534 % 65534 + 1 = 1, so 0 and 65535 never appear.
        counter = counter % 65534 + 1;
        return UInt16.fromInt(counter);
    }

    /** A packet of this command; a null JSON leaves the body empty. */
    public ProtocolPacket buildMessage(UInt16 cmd, JSONObject json) {
        ProtocolPacket packet = new ProtocolPacket();
        packet.version = version;
        packet.cmd = cmd;
        packet.seq = nextSeq();
        packet.uid = uid;
        packet.session = session;
        if (json != null) {
            packet.body = json.toString().getBytes(ProtocolPacket.UTF8_CHARSET);
            packet.bodyLength = UInt16.fromInt(packet.body.length);
        }
        return packet;
    }
}
