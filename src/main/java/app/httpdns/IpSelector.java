/*
 * Orders at most one IPv4 and one IPv6 record into a list of parsed addresses for HttpDnsResolver.
 * With ipv6First, IPv6 leads unless it is slower than IPv4 beyond both the absolute and the
 * percentage leeway. Without it, the strictly faster record leads and ties go to IPv4. The leeway
 * values are static and set from remote config through HttpDnsController.
 */
package app.httpdns;

import android.text.TextUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import app.log2.IKLog;

/**
 * ip选择器
 */
public class IpSelector {

    // ipv6 rtt在ipv4 rtt基础上可接受的误差,单位是毫秒
    public static long ipv6Leeway = 25L;

    // ipv6 rtt在ipv4 rtt基础上可接受的误差百分比
    public static double ipv6LeewayPercent = 0.2;

    /**
     * ip选择算法
     *
     * @param ipv4      ipv4
     * @param ipv6      ipv6
     * @param ipv6First 是否ipv6 first
     * @return InetAddress列表
     */
    public static List<InetAddress> selectIps(IpRecord ipv4, IpRecord ipv6, boolean ipv6First) {
        // A single record yields a one-element list, or an empty list when its IP fails to parse.
        List<InetAddress> results = new ArrayList<>();

        // 1. 如果两个都无值，直接返回空列表
        if (ipv4 == null && ipv6 == null) {
            return results;
        }

        // 2.1 如果ipv4无值
        if (ipv4 == null) {
            addResolvedAddress(ipv6.ip, results);
            return results;
        }

        // 2.2 如果ipv6无值
        if (ipv6 == null) {
            addResolvedAddress(ipv4.ip, results);
            return results;
        }

        // 3. 两个都有值，根据ipv6first决策顺序
        if (ipv6First) {
            // 考虑误差
            if (isWithinLeeway(ipv6.rtt, ipv4.rtt)) {
                addResolvedAddress(ipv6.ip, results);
                addResolvedAddress(ipv4.ip, results);
            } else {
                addResolvedAddress(ipv4.ip, results);
                addResolvedAddress(ipv6.ip, results);
            }
        } else {
            // 不考虑误差，谁快谁先
            if (isFaster(ipv6.rtt, ipv4.rtt)) {
                addResolvedAddress(ipv6.ip, results);
                addResolvedAddress(ipv4.ip, results);
            } else {
                addResolvedAddress(ipv4.ip, results);
                addResolvedAddress(ipv6.ip, results);
            }
        }

        return results;
    }

    /**
     * 设置可接受的ipv6延迟（绝对值）
     *
     * @param leeway 延迟
     */
    public static void setIpv6Leeway(long leeway) {
        if (IpSelector.ipv6Leeway != leeway) {
            IpSelector.ipv6Leeway = leeway;
            IKLog.debug("IpSelectionAlgorithm", String.format("setIpv6AcceptableLeeway = %s ms", leeway));
        }
    }

    /**
     * 设置可接受的ipv6延迟（百分比）
     *
     * @param leewayPercent 延迟百分比
     */
    public static void setIpv6LeewayPercent(double leewayPercent) {
        if (IpSelector.ipv6LeewayPercent != leewayPercent) {
            IpSelector.ipv6LeewayPercent = leewayPercent;
            IKLog.debug("IpSelectionAlgorithm", String.format("setIpv6AcceptableLeewayPercent = %s", leewayPercent));
        }
    }

    /**
     * getByName on an IP literal parses it without a network lookup; on failure the error is
     * logged and the list left unchanged.
     */
    public static void addResolvedAddress(String ipString, List<InetAddress> addresses) {
        // 入参
        if (TextUtils.isEmpty(ipString)) {
            return;
        }

        try {
            InetAddress address = InetAddress.getByName(ipString);
            if (address != null) {
                addresses.add(address);
            }
        } catch (UnknownHostException e) {
            IKLog.error("IpSelectionAlgorithm", ipString + " convert to InetAddress UnknownHostException");
        } catch (SecurityException e) {
            IKLog.error("IpSelectionAlgorithm", ipString + " convert to InetAddress SecurityException");
        }
    }

    /**
     * 判断两长度延迟在误差内
     *
     * @param delayDiff2  待比较的延迟
     * @param delayAimed2 延迟基准线
     * @return true表示误差内，false表示误差外
     */
    public static boolean isWithinLeeway(long delayDiff2, long delayAimed2) {
        // IPv6 is within leeway if it passes either bound, so the larger bound decides: with 25 ms
        // and 0.2, IPv4 at 100 ms allows IPv6 up to max(125, 120) = 125 ms, and IPv4 at 200 ms
        // allows up to max(225, 240) = 240 ms.
        return delayDiff2 <= delayAimed2 + ipv6Leeway
                || delayDiff2 <= (delayAimed2 * (ipv6LeewayPercent + 1.0));
    }

    /**
     * 判断延迟是否是更快
     *
     * @param delayDiff2  待比较的延迟
     * @param delayAimed2 延迟基准线
     * @return true表示更快，false表示更慢
     */
    public static boolean isFaster(long delayDiff2, long delayAimed2) {
        // Strict comparison, so equal times count as not faster and IPv4 leads.
        return delayDiff2 < delayAimed2;
    }
}
