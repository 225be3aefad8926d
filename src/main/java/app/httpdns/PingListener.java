/*
 * Receives HttpDnsManager probe results per IP, then one completion signal.
 */
package app.httpdns;

public interface PingListener {
    void onComplete();

    void onPing(String hostname, String ip, int ping);
}
