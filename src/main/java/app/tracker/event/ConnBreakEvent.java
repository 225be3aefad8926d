/*
 * Quality event for a broken connection whose id depends on the prefix; active starts null, unlike
 * the empty list in ConnectEvent.
 */
package app.tracker.event;

import java.util.List;

public class ConnBreakEvent implements TrackerEvent {

    public String host = "";
    public String port = "";
    public String conn = "";
    public String cause = "";
    public String conn_state = "";
    public List<String> active = null; //连接实际使用地址
    public String net_status = "";    //当前网络状态
    public String net_score = "";    //当前网络质量评分
    public String stability_score = ""; //当前网络稳定评分
    public String wait_score = "";    //当前网络等待评分


    @Override
    public String getEventId(String prefix) {
        // "tcp" in any letter case gives "link_ca_conn_break", and another prefix such as "udp"
        // gives "link_ca_udp_conn_break"; a null prefix throws here.
        return prefix.equalsIgnoreCase("tcp")
                ? "link_ca_conn_break"
                : String.format("link_ca_%s_conn_break", prefix);
    }

    @Override
    public boolean isRealTime() {
        return false;
    }

    @Override
    public String getLogType() {
        return "quality";
    }
}
