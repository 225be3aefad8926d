/*
 * Base round-trip report holding the rtt value, protocol tag, report version and wall-clock
 * creation time.
 */
package network.rtt;

public class RttReport {
    public String protocol = "unknown";
    public int reportVersion = 3;
    public double rtt;
    public long time;

    public RttReport(double rtt) {
        this.rtt = rtt;
        this.time = System.currentTimeMillis();
    }
}
