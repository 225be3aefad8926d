/*
 * A round-trip report for a ping probe, tagged with protocol ping, whose text form shows only rtt
 * and capture time.
 */
package network.rtt;

import app.network3.NetworkUtils;

public class PingRttReport extends RttReport {

    public PingRttReport(double rtt) {
        super(rtt);
        this.protocol = "ping";
    }

    @Override
    public String toString() {
        return "PingRttReport{" +
            "rtt=" + NetworkUtils.formatDouble(rtt) +
            ", time=" + time +
            '}';
    }
}
