/*
 * Adds delivery of individual response packets and a completion signal to the success or failure
 * contract.
 */
package app.callback2;

import conn.codec.ConnPacket;

public interface ResponseCallback extends AckCallback {

    void onResponse(ConnPacket packet);

    void onComplete();

}
