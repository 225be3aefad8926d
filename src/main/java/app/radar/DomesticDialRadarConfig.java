/*
 * Preset radar config that enables itself, sets its name and a top-level interval of 600 (10 *
 * 60), and then installs four probe models built by its own methods. These are an HTTPS probe
 * (ZalreToConfigModel), TCP ping, ICMP ping and traceroute. Each builder fixes its values in
 * locals and passes them positionally to the model constructor, with exactly one target.
 */
package app.radar;

import java.util.Collections;
import java.util.List;

import zalreto.ZalreToConfigModel;
import tech.fenmeria.radar.core.icmp.IcmpPingConfig;
import tech.fenmeria.radar.core.tcp.TcpPingConfig;
import tech.fenmeria.radar.core.traceroute.TraceRouteConfig;

/**
 * 国内拨测建树网关配置
 */

public class DomesticDialRadarConfig extends DialRadarConfig {

    /**
     * The builders are final, so a subclass cannot change what this constructor installs while the
     * object is still being built.
     */
    public DomesticDialRadarConfig() {
        this.enable = true;
        this.dialRadarName = "端上默认国内拨测";
        this.interval = 10 * 60L;

        this.zalreToConfigModel = buildZalreToConfig();
        this.tcpPingConfigModel = buildTcpPingConfig();
        this.icmpPingConfigModel = buildIcmpPingConfig();
        this.traceRouteConfigModel = buildTraceRouteConfig();
    }

    /**
     * Arguments go in by position, and timeout, interval and times are all long. A swap between
     * them would still compile, so keep the order the constructor expects.
     */
    public final ZalreToConfigModel buildZalreToConfig() {
        boolean enable = true;
        long timeout = 3;
        long interval = 2;
        long times = 64;
        List<String> targets =
                Collections.singletonList("https://dial-radar.example/api/radar/ping");
        ZalreToConfigModel model =
                new ZalreToConfigModel(enable, timeout, interval, times, targets);
        return model;
    }

    public final TcpPingConfig buildTcpPingConfig() {
        boolean enable = true;
        long timeout = 3;
        long interval = 2;
        long times = 64;
        // The TCP port is passed on its own, apart from the single target entry, which is written
        // as host:port.
        long port = 7777L;
        List<String> targets =
                Collections.singletonList("203.0.113.10:1301");
        TcpPingConfig model =
                new TcpPingConfig(enable, timeout, interval, times, port, targets);
        return model;
    }

    public final IcmpPingConfig buildIcmpPingConfig() {
        boolean enable = true;
        long timeout = 3;
        long interval = 2;
        // ICMP adds a duration between interval and times, which shifts every later argument by
        // one place.
        long duration = 10;
        long times = 64;
        List<String> targets =
                Collections.singletonList("203.0.113.10");
        IcmpPingConfig model =
                new IcmpPingConfig(enable, timeout, interval, duration, times, targets);
        return model;
    }

    public final TraceRouteConfig buildTraceRouteConfig() {
        boolean enable = true;
        // Traceroute uses yet another order: initialTTL, interval, times, port, timeout and then
        // targets.
        long initialTTL = 1;
        long interval = 2;
        long times = 3;
        long port = 64;
        long timeout = 30;
        List<String> targets =
                Collections.singletonList("203.0.113.10");
        TraceRouteConfig model =
                new TraceRouteConfig(enable, initialTTL, interval, times, port, timeout, targets);
        return model;
    }
}
