/*
 * A round-trip report for an HTTP probe. It adds transfer size, wait time, status code and URL to
 * the base rtt and timestamp.
 */
package network.rtt;

import app.network3.NetworkUtils;

public class HttpRttReport extends RttReport {
    public double sizeInKB;
    public double waitTime;
    /**
     * statusCode stays 0 and url stays empty until the caller assigns them.
     */
    public int statusCode;
    public String url = "";

    public HttpRttReport(double rtt, double sizeInKB, double waitTime) {
        super(rtt);
        this.sizeInKB = sizeInKB;
        this.waitTime = waitTime;
        this.protocol = "http";
    }


    @Override
    public String toString() {
        return "HttpRttReport{" +
            "sizeInKB=" + NetworkUtils.formatDouble(sizeInKB) +
            ", waitTime=" + NetworkUtils.formatDouble(waitTime) +
            ", statusCode=" + statusCode +
            ", url='" + url + '\'' +
            ", rtt=" + NetworkUtils.formatDouble(rtt) +
            ", time=" + time +
            '}';
    }
}
