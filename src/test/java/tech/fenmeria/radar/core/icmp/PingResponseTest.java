package tech.fenmeria.radar.core.icmp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The ICMP dial's report rests on reading the system ping's output: a run with its statistics
 * gives code 0 and the counts, loss and round-trip times; one without them (an unknown host, no
 * answer at all) gives 500 with the output as the message.
 */
public class PingResponseTest {

    @Test
    public void readsTheStatisticsOfARun() {
        String output = "PING 127.0.0.1 (127.0.0.1) 56(84) bytes of data.\n"
                + "64 bytes from 127.0.0.1: icmp_seq=1 ttl=64 time=0.031 ms\n"
                + "64 bytes from 127.0.0.1: icmp_seq=3 ttl=64 time=2.912 ms\n\n"
                + "--- 127.0.0.1 ping statistics ---\n"
                + "4 packets transmitted, 3 received, 25% packet loss, time 3004ms\n"
                + "rtt min/avg/max/mdev = 0.031/1.452/2.912/1.180 ms\n";
        PingResponse response = PingResponse.Factory.fromOutput(output);
        assertEquals(0, response.getCode());
        PingResult result = response.getData();
        assertEquals(4, result.getTransmitted());
        assertEquals(3, result.getReceived());
        // The loss percentage is read as a fraction: 25% gives 0.25.
        assertEquals(0.25f, result.getLossrate(), 1e-6);
        // The TTL is taken from the reply lines (ttl=64).
        assertEquals(64, result.getTtl_current());
        // Round-trip times are truncated to whole milliseconds: 0.031 gives 0, 1.452 gives 1,
        // 2.912 gives 2 and 1.180 gives 1.
        assertEquals(0, result.getRttmin());
        assertEquals(1, result.getRttavg());
        assertEquals(2, result.getRttmax());
        assertEquals(1, result.getStddev());
    }

    @Test
    public void aRunWithoutStatisticsFails() {
        String output = "ping: nowhere.invalid: Name or service not known\n";
        PingResponse response = PingResponse.Factory.fromOutput(output);
        assertEquals(500, response.getCode());
        assertEquals(output, response.getMessage());
        // Data is still present on failure, with zero counts.
        assertEquals(0, response.getData().getTransmitted());
        // Empty output also fails with 500.
        assertEquals(500, PingResponse.Factory.fromOutput("").getCode());
    }
}
