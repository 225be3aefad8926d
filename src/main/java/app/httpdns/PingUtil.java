/*
 * Measures whether an IP answers by running the system ping or ping6 binary once and timing it.
 * The returned value is wall-clock milliseconds from process start to exit. An invalid address, a
 * launch failure or output without a reply line gives -1.
 */
package app.httpdns;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import app.log2.IKLog;

import app.net2.IpAddressUtils;

public class PingUtil {
    public static int execPing(String command) throws Exception {
        Runtime runtime = Runtime.getRuntime();
        Process process;
        InputStream in;

        // Timing spans process creation and waitFor, so it includes process startup on top of the
        // network round trip.
        long st = System.currentTimeMillis();
        process = runtime.exec(command.trim());
        process.waitFor();
        long ed = System.currentTimeMillis();
        in = process.getInputStream();

        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
        StringBuilder sb = new StringBuilder();
        String line;
        // Output is read only after the process exits, and lines are joined without separators
        // before the reply check.
        while ((line = bufferedReader.readLine()) != null) {
            sb.append(line);
        }

        bufferedReader.close();
        boolean isOk = isPingReply(sb.toString().toLowerCase(Locale.ROOT).trim());

        return isOk ? (int) (ed - st) : -1;
    }

    public static boolean isPingReply(String s) {
        // Requires "bytes from " somewhere after the first character; a match at index 0, or no
        // match, gives false.
        return !TextUtils.isEmpty(s) && s.indexOf("bytes from ") > 0;
    }

    /**
     * 测试ip的ping值
     *
     * @param ip ip
     * @return ms
     */
    public static int ping(String ip) {
        // IPv4 parsing is tried first; a string that parses as neither family gives -1 without
        // running anything.
        if (IpAddressUtils.parseIpv4(ip) != null) {
            return pingIpv4(ip);
        } else if (IpAddressUtils.parseIpv6(ip) != null) {
            return pingIpv6(ip);
        } else {
            IKLog.warn("Ping", "found a invalid ip: " + ip);
            return -1;
        }
    }

    /**
     * 测试ipv4的ping值
     *
     * @param ipv4 ipv4
     * @return ms
     */
    public static int pingIpv4(String ipv4) {
        int ping;

        try {
            // -c1 sends one packet, -s1 gives it a one-byte payload, and -W1 waits at most one
            // second for the reply.
            ping = execPing("ping -c1 -s1 -W1 " + ipv4);
        } catch (Exception e) {
            e.printStackTrace();
            ping = -1;
        }
        return ping;
    }

    /**
     * 测试ipv6的ping值
     *
     * @param ipv6 ipv6
     * @return ms
     */
    public static int pingIpv6(String ipv6) {
        int ping;

        try {
            ping = execPing("ping6 -c1 -s1 -W1 " + ipv6);
        } catch (Exception e) {
            e.printStackTrace();
            ping = -1;
        }
        return ping;
    }
}
