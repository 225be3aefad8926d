package app.diagnosis;

import java.util.ArrayList;
import java.util.List;

/**
 * The HttpDNS ping round as the tracker's ping_result event: each address pinged, with the network
 * quality at that moment.
 */
public class DiagnosisResult {
    /**
     * The list itself is never replaced; entries are added to it.
     */
    public final List<HostInfo> infos = new ArrayList<>();

    public static class HostInfo {
        public String host;
        public String ip;
        /** Milliseconds, "-1" when the ping failed. */
        public String rtt;
        /**
         * The constructor does not set the quality fields, so they stay null until filled.
         */
        public String netStatus;
        public String delayScore;
        public String stabilityScore;
        public String waitScore;

        public HostInfo(String host, String ip, String rtt) {
            this.host = host;
            this.ip = ip;
            this.rtt = rtt;
        }
    }
}
