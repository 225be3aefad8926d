/*
 * Quality event for a connection attempt, recording the address used, its cost and cause, the
 * network scores, and any other addresses that failed along the way.
 */
package app.tracker.event;

import java.util.ArrayList;
import java.util.List;

public class ConnectEvent implements TrackerEvent {

    public String stat = "";
    public String host = "";
    public String port = "";
    public String cost = "";
    public String cause = "";
    public String conn_state = "";
    public String address_refresh_time = "";
    public List<String> active = new ArrayList<>(); //连接实际使用地址
    /**
     * Starts as "0" and is a string like every other field here.
     */
    public String total_flag = "0";
    /**
     * Each entry repeats host, port, cost, cause and refresh time for one failed address.
     */
    public List<FailedAddress> other_failed_addrs = new ArrayList<>(); //其他地址：失败地址列表
    public String net_status = "";    //当前网络状态
    public String net_score = "";    //当前网络质量评分
    public String stability_score = ""; //当前网络稳定评分
    public String wait_score = "";    //当前网络等待评分

    @Override
    public String getEventId(String prefix) {
        // "tcp" in any letter case gives "link_ca_connect", and a prefix such as "udp" gives
        // "link_ca_udp_connect"; a null prefix throws here.
        return prefix.equalsIgnoreCase("tcp")
                ? "link_ca_connect"
                : String.format("link_ca_%s_connect", prefix);
    }

    @Override
    public boolean isRealTime() {
        return false;
    }

    @Override
    public String getLogType() {
        return "quality";
    }

    public static class FailedAddress {
        public String host = "";
        public String port = "";
        public String cost = "";
        public String cause = "";
        public String address_refresh_time = "";
    }

}
