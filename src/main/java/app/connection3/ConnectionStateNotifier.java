/*
 * Static helpers that take a ConnectionStateListener and details of a connection event. As
 * written, every method body is empty, so a call neither reaches the listener nor has any other
 * effect.
 */
package app.connection3;

import inke.protocol.ProtocolPacket;

public final class ConnectionStateNotifier {

    public static void notifyTimeout(ConnectionStateListener l, long cost) {
    }

    public static void notifyReset(ConnectionStateListener l) {
    }

    public static void notifyError(ConnectionStateListener l, Throwable error) {
    }

    public static void notifyEvent(ConnectionStateListener l, Object event) {
    }

    public static void notifyPacket(ConnectionStateListener l, ProtocolPacket packet) {
    }

    public static void notifyStart(ConnectionStateListener l) {
    }

    public static void notifyStop(ConnectionStateListener l) {
    }

    public static void notifyConnecting(ConnectionStateListener l, String host, int port) {
    }
}
