/*
 * Quality event for a login attempt; its fields match HandshakeEvent except that active starts as
 * an empty list.
 */
package app.tracker.event;

import java.util.ArrayList;
import java.util.List;

public class LoginEvent implements TrackerEvent {

    public String stat = "";
    public String host = "";
    public String port = "";
    public String cost = "";
    public String cause = "";
    public String conn_state = "";
    public String address_refresh_time = "";
    public List<String> active = new ArrayList<>(); //连接实际使用地址
    public String total_flag = "0";
    public String net_status = "";    //当前网络状态
    public String net_score = "";    //当前网络质量评分
    public String stability_score = ""; //当前网络稳定评分
    public String wait_score = "";    //当前网络等待评分

    @Override
    public String getEventId(String prefix) {
        // "tcp" in any letter case gives "link_ca_login", and "quic" gives "link_ca_quic_login";
        // null gives "link_ca_null_login" because the constant is the receiver.
        return "tcp".equalsIgnoreCase(prefix)
                ? "link_ca_login"
                : String.format("link_ca_%s_login", prefix);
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
