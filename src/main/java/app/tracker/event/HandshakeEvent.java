/*
 * Quality event for a handshake attempt with the same address and network fields as ConnectEvent,
 * except that active starts null and there is no failed-address list.
 */
package app.tracker.event;

import java.util.List;

public class HandshakeEvent implements TrackerEvent {

    public String stat = "";
    public String host = "";
    public String port = "";
    public String cost = "";
    public String cause = "";
    public String conn_state = "";
    public String address_refresh_time = "";
    public List<String> active = null; //连接实际使用地址
    public String total_flag = "0";
    public String net_status = "";    //当前网络状态
    public String net_score = "";    //当前网络质量评分
    public String stability_score = ""; //当前网络稳定评分
    public String wait_score = "";    //当前网络等待评分

    @Override
    public String getEventId(String msgType) {
        // The constant is the receiver, so a null msgType is not an error and formats to
        // "link_ca_null_handshake", while "TCP" or "tcp" gives "link_ca_handshake".
        return "tcp".equalsIgnoreCase(msgType)
                ? "link_ca_handshake"
                : String.format("link_ca_%s_handshake", msgType);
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
