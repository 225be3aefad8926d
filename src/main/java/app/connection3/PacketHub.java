/*
 * Broadcasts each inbound ProtocolPacket to every registered PacketListener in insertion order,
 * skipping null entries; ConnectionHandler calls it after the state hub has seen the packet.
 * Duplicate listeners are stored once.
 */
package app.connection3;

import inke.protocol.ProtocolPacket;

import java.util.concurrent.CopyOnWriteArraySet;

public final class PacketHub implements PacketListener {

    public final CopyOnWriteArraySet<PacketListener> listeners = new CopyOnWriteArraySet<>();

    public void addListener(PacketListener l) {
        listeners.add(l);
    }

    public void removeListener(PacketListener l) {
        listeners.remove(l);
    }

    @Override
    public void onPacket(ProtocolPacket packet) {
        for (PacketListener l : listeners) {
            if (null != l) {
                l.onPacket(packet);
            }
        }
    }
}
