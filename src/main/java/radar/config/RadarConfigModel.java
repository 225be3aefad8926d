/*
 * Holds one monitoring point's settings as public fields whose Gson serialized names map a JSON
 * payload onto them. Each probe mode has its own sub-config that stays null unless supplied, next
 * to the shared enable flag, point name and interval.
 */
package radar.config;

import zalreto.ZalreToConfigModel;

import com.google.gson.annotations.SerializedName;

import tech.fenmeria.radar.core.icmp.IcmpPingConfig;
import tech.fenmeria.radar.core.tcp.TcpPingConfig;
import tech.fenmeria.radar.core.traceroute.TraceRouteConfig;

/**
 * 监控映射配置
 */
public class RadarConfigModel {
    /** 是否启用监控 */
    public boolean enable = false;
    /** 拨测点名称 */
    @SerializedName("dial_radar_name")
    public String dialRadarName = "";
    /** 两次监测之间的间隔 */
    public long interval = 0;
    /** 模式: HTTPPING配置信息*/
    @SerializedName("mode_zalreto")
    public ZalreToConfigModel zalreToConfigModel = null;
    /** 模式: TCPPING配置信息 */
    @SerializedName("mode_tcpping")
    public TcpPingConfig tcpPingConfigModel = null;
    /** 模式: ICMPPING配置信息 */
    @SerializedName("mode_icmpping")
    public IcmpPingConfig icmpPingConfigModel = null;
    /** 模式: TRACERT配置信息 */
    @SerializedName("mode_tracert")
    public TraceRouteConfig traceRouteConfigModel = null;

    @Override
    public String toString() {
        // String concatenation prints an unset sub-config as "null", so the text shows which modes
        // are configured; set ones use their own toString.
        return "RadarConfigModel{" +
                "enable=" + enable +
                ", dialRadarName='" + dialRadarName + '\'' +
                ", interval=" + interval +
                ", zalreToConfigModel=" + zalreToConfigModel +
                ", tcpPingConfigModel=" + tcpPingConfigModel +
                ", icmpPingConfigModel=" + icmpPingConfigModel +
                ", traceRouteConfigModel=" + traceRouteConfigModel +
                '}';
    }
}
