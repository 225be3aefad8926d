/*
 * Receiver of each packet an EventDispatcher fans out, called on that dispatcher's executor
 * thread.
 */
package app.event;

import conn.codec.ConnPacket;

public interface EventSubscriber {
    void onEvent(ConnPacket frame);
}
