/*
 * Immutable pairing of a chosen IP string with its measured ping time in milliseconds.
 */
package app.httpdns;

public class IpRecord {
    public final String ip;
    public final long rtt;

    public IpRecord(String ip, long rtt) {
        this.ip = ip;
        this.rtt = rtt;
    }
}
