/*
 * Deprecated callback receiving a message's type, id, int parameter and payload.
 */
package com.quavatro.sup.mechanism.event;

@Deprecated
public interface EventListener {
    void handleMessage(int messageType, int messageId, int parama, Object jsonData);
}
