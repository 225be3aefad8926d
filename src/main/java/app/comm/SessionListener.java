/*
 * Callbacks for a connection becoming ready and for a uid being bound.
 */
package app.comm;

public interface SessionListener {
    void onConnected();

    void onUidBound(long uid);
}
