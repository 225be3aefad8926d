package net.tcpping;

import org.json.JSONObject;

/**
 * The outcome of sending one TCP ping packet: written out, or failed with a code, cause and the time
 * it took (ms).
 */
public interface TcpPingListener {

    void onSuccess(JSONObject data, long cost);

    /**
     * cost is in milliseconds, as for onSuccess.
     */
    void onFailure(int code, Throwable cause, JSONObject data, long cost);
}
