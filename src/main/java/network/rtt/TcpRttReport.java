/*
 * A round-trip report for a TCP probe, tagged with protocol tcp, whose text form shows only rtt
 * and capture time.
 */
package network.rtt;

import app.network3.NetworkUtils;

public class TcpRttReport extends RttReport {

    public TcpRttReport(double rtt) {
        super(rtt);
        this.protocol = "tcp";
    }

    @Override
    public String toString() {
        return "TcpRttReport{" +
            "rtt=" + NetworkUtils.formatDouble(rtt) +
            ", time=" + time +
            '}';
    }
}
