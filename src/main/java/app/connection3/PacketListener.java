/*
 * Receives each inbound ProtocolPacket that PacketHub broadcasts.
 */
package app.connection3;

import inke.protocol.ProtocolPacket;

public interface PacketListener {

    void onPacket(ProtocolPacket packet);
}
