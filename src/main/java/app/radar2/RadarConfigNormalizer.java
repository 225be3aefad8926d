/*
 * Rebuilds a radar configuration received from the server with its numeric limits forced into
 * fixed ranges. normalize checks the top-level interval, then hands the ZalreTo, ICMP, TCP and
 * traceroute sections to their own methods; each of those skips null, reads the fields, passes
 * them through clampValue and builds a new config object from the results, carrying open and hosts
 * over unchanged. Every correction is written to the debug log via logThresholdFix, tagged with
 * the radar name plus the section name.
 */
package app.radar2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log2.IKLog;
import zalreto.ZalreToConfigModel;

import java.util.List;

import radar.config.RadarConfigModel;

/**
 * 对接口传过来的 {@link RadarConfigModel} 进行阈值检测
 *
 */
public class RadarConfigNormalizer {

    /**
     * 对数值进行范围校验
     * 检查数值是否在指定的范围内，如果不在范围内则进行修正
     *
     * @param configPrefix 配置名称，用于日志标识
     * @param fieldName 字段名称，用于日志输出
     * @param value 当前值
     * @param minValue 最小值（包含），如果为null则不检查最小值
     * @param maxValue 最大值（包含），如果为null则不检查最大值
     * @return 修正后的值
     */
    public final long clampValue(@NonNull String configPrefix,
                                 @NonNull String fieldName,
                                 long value,
                                 @Nullable Long minValue,
                                 @Nullable Long maxValue) {
        // With no bounds the value passes through untouched and nothing is logged.
        if (minValue == null && maxValue == null) {
            return value;
        }
        // The minimum is tested first, so a value below min comes back as min even if a caller
        // passed min above max. Example: total 0 with bounds 1..20 returns 1 and logs the
        // correction.
        if (minValue != null && value < minValue) {
            logThresholdFix(configPrefix, fieldName, value, minValue);
            return minValue;
        }
        // Example: total 25 with bounds 1..20 returns 20; a total of 12 falls through and is
        // returned as is.
        if (maxValue != null && maxValue < value) {
            logThresholdFix(configPrefix, fieldName, value, maxValue);
            return maxValue;
        }
        return value;
    }

    /**
     * 对 http 探测配置阈值进行检测并进行相关修正
     *
     * @param zalreToConfigModel http 配置对象
     */
    public final ZalreToConfigModel normalizeZalreToConfig(String configPrefix, @Nullable ZalreToConfigModel zalreToConfigModel) {
        // A missing section stays missing in the result.
        if (zalreToConfigModel == null) {
            return null;
        }
        // The prefix only tags log lines, e.g. "radarA" becomes "radarA-ZalreToConfig".
        configPrefix = String.format("%s-%s", configPrefix, "ZalreToConfig");

        // 先提取所有字段值
        final long originTotal = zalreToConfigModel.getTotal();
        final long originInterval = zalreToConfigModel.getInterval();
        final long originBodySize = zalreToConfigModel.getBody_size();
        final List<String> hosts = zalreToConfigModel.getHosts();

        // 使用范围校验并集中修正
        final long total = clampValue(configPrefix, "total", originTotal, 1L, 20L);
        // Limits here: total 1..20, interval at least 2 with no upper bound, body size 0..102400
        // (100 * 1024).
        final long interval = clampValue(configPrefix, "interval", originInterval, 2L, null);
        final long bodySize = clampValue(configPrefix, "bodySize", originBodySize, 0L, 100 * 1024L);

        // open and hosts go across without checks; only the three clamped numbers can differ from
        // the input.
        return new ZalreToConfigModel(zalreToConfigModel.getOpen(), total, interval, bodySize, hosts);
    }


    /**
     * 对 icmp 探测配置阈值进行检测并进行相关修正
     *
     * @param icmpPingConfig icmp 配置对象
     */
    public final tech.fenmeria.radar.core.icmp.IcmpPingConfig normalizeIcmpPingConfig(String configPrefix, @Nullable tech.fenmeria.radar.core.icmp.IcmpPingConfig icmpPingConfig) {
        if (icmpPingConfig == null) {
            return null;
        }
        configPrefix = String.format("%s-%s", configPrefix, "IcmpPingConfig");

        // 先提取所有字段值
        final long originTotal = icmpPingConfig.getTotal();
        final long originInterval = icmpPingConfig.getInterval();
        final long originPacketCnrPer = icmpPingConfig.getPacket_cnt_per();
        final long originPacketSize = icmpPingConfig.getPacket_size();
        final List<String> hosts = icmpPingConfig.getHosts();

        // 使用范围校验并集中修正
        final long total = clampValue(configPrefix, "total", originTotal, 1L, 20L);
        // ICMP limits: total 1..20, interval at least 2, packets per round 1..50, packet size
        // 0..1024.
        final long interval = clampValue(configPrefix, "interval", originInterval, 2L, null);
        final long packetCnrPer = clampValue(configPrefix, "packetCnrPer", originPacketCnrPer, 1L, 50L);
        final long packetSize = clampValue(configPrefix, "packetSize", originPacketSize, 0L, 1024L);

        // The result is a new IcmpPingConfig; the input object is not written to.
        return new tech.fenmeria.radar.core.icmp.IcmpPingConfig(icmpPingConfig.getOpen(), total, interval, packetCnrPer, packetSize, hosts);
    }


    /**
     * 对 tcp 探测配置阈值进行检测并进行相关修正
     *
     * @param tcpPingConfig tcp 配置对象
     */
    public final tech.fenmeria.radar.core.tcp.TcpPingConfig normalizeTcpPingConfig(String configPrefix, @Nullable tech.fenmeria.radar.core.tcp.TcpPingConfig tcpPingConfig) {
        if (tcpPingConfig == null) {
            return null;
        }
        configPrefix = String.format("%s-%s", configPrefix, "TcpPingConfig");

        // 先提取所有字段值
        final long originTotal = tcpPingConfig.getTotal();
        final long originInterval = tcpPingConfig.getInterval();
        final long originPacketSize = tcpPingConfig.getPacket_size();
        final long originSession = tcpPingConfig.getSession();
        final List<String> hosts = tcpPingConfig.getHosts();

        // 使用范围校验并集中修正
        final long total = clampValue(configPrefix, "total", originTotal, 1L, 20L);
        // TCP allows an interval of 1, lower than the other sections' minimum of 2; total is 1..20
        // and packet size 0..20480.
        final long interval = clampValue(configPrefix, "interval", originInterval, 1L, null);
        final long packetSize = clampValue(configPrefix, "packetSize", originPacketSize, 0L, 20 * 1024L);

        // session is passed through with its original value and no range check.
        return new tech.fenmeria.radar.core.tcp.TcpPingConfig(tcpPingConfig.getOpen(), total, interval, packetSize, originSession, hosts);
    }


    /**
     * 对路由追踪配置阈值进行检测并进行相关修正
     *
     * @param traceRouteConfig traceroute 配置对象
     */
    public final tech.fenmeria.radar.core.traceroute.TraceRouteConfig normalizeTraceRouteConfig(String configPrefix, @Nullable tech.fenmeria.radar.core.traceroute.TraceRouteConfig traceRouteConfig) {
        if (traceRouteConfig == null) {
            return null;
        }
        configPrefix = String.format("%s-%s", configPrefix, "TraceRouteConfig");

        // 先提取所有字段值
        final long originTotal = traceRouteConfig.getTotal();
        final long originInterval = traceRouteConfig.getInterval();
        final long originPacketCntPer = traceRouteConfig.getPacket_cnt_per();
        final long originPacketSize = traceRouteConfig.getPacket_size();
        final long originHops = traceRouteConfig.getHops();
        final List<String> originHosts = traceRouteConfig.getHosts();

        // 使用范围校验并集中修正
        final long total = clampValue(configPrefix, "total", originTotal, 1L, 5L);
        // Traceroute has the tightest caps: total and packets per round are both limited to 1..5,
        // packet size to 0..1024.
        final long interval = clampValue(configPrefix, "interval", originInterval, 2L, null);
        final long packetCnrPer = clampValue(configPrefix, "packetCnrPer", originPacketCntPer, 1L, 5L);
        final long packetSize = clampValue(configPrefix, "packetSize", originPacketSize, 0L, 1024L);
        // hops must lie in 20..255, so a config asking for 10 hops is raised to 20 and one asking
        // for 300 is cut to 255.
        final long hops = clampValue(configPrefix, "hops", originHops, 20L, 255L);

        return new tech.fenmeria.radar.core.traceroute.TraceRouteConfig(traceRouteConfig.getOpen(), total, interval, packetCnrPer, packetSize, hops, originHosts);
    }


    /**
     * 对数据进行修正
     *
     * @param radarConfigModel 接口传回来的数据
     * @return 本机阈值校验之后的数据
     */
    public RadarConfigModel normalize(@NonNull RadarConfigModel radarConfigModel) {
        // The radar name serves both as the log prefix for every section and as the name copied
        // into the result.
        final String configPrefix = radarConfigModel.dialRadarName;
        long interval = radarConfigModel.interval;
        // 校验探测间隔（最小 5 分钟）
        if (interval < (5 * 60L)) {
            // Example: interval 60 is below 5 * 60 = 300, so 300 is logged as the corrected value
            // and used; values of 300 and above pass unchanged.
            logThresholdFix(configPrefix, "interval", radarConfigModel.interval, 5 * 60L);
            interval = (5 * 60L);
        }

        // Each section is normalized independently; null sections give null fields in the result.
        final ZalreToConfigModel zalreToConfigModel = normalizeZalreToConfig(configPrefix, radarConfigModel.zalreToConfigModel);
        final tech.fenmeria.radar.core.icmp.IcmpPingConfig icmpPingConfig = normalizeIcmpPingConfig(configPrefix, radarConfigModel.icmpPingConfigModel);
        final tech.fenmeria.radar.core.tcp.TcpPingConfig tcpPingConfig = normalizeTcpPingConfig(configPrefix, radarConfigModel.tcpPingConfigModel);
        final tech.fenmeria.radar.core.traceroute.TraceRouteConfig traceRouteConfig = normalizeTraceRouteConfig(configPrefix, radarConfigModel.traceRouteConfigModel);

        // A fresh model is built, so the input model's fields keep their received values.
        RadarConfigModel normalized = new RadarConfigModel();
        normalized.enable = radarConfigModel.enable;
        normalized.dialRadarName = configPrefix;
        normalized.interval = interval;
        normalized.zalreToConfigModel = zalreToConfigModel;
        normalized.icmpPingConfigModel = icmpPingConfig;
        normalized.tcpPingConfigModel = tcpPingConfig;
        normalized.traceRouteConfigModel= traceRouteConfig;
        return normalized;
    }

    /*
     * 输出阈值修正的日志
     */
    public final void logThresholdFix(@NonNull String configName,
                                      @NonNull String fieldName,
                                      @NonNull Object currentValue,
                                      @NonNull Object fixedValue) {
        // Values are printed with toString, so long arguments arrive here autoboxed; the log tag
        // is the same for all sections.
        IKLog.debug("RadarConfigThresholdChecker", String.format("%s内容修正: 字段名称=%s, 当前值=%s, 修正值=%s",
                configName, fieldName, currentValue.toString(), fixedValue.toString()));
    }

}
