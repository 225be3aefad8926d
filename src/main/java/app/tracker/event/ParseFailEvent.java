/*
 * Quality event for a packet that could not be parsed, holding its header values (command,
 * sequence, version, result code, body length) as strings together with the cause and network
 * scores; the id is fixed and the prefix is ignored.
 */
package app.tracker.event;

public class ParseFailEvent implements TrackerEvent {

    public String host = "";
    public String port = "";
    public String cmd = "";
    public String seq = "";
    public String version = "";
    public String rescode = "";
    public String body_len = "";
    public String cause = "";
    public String conn_state = "";
    public String net_status = "";    //当前网络状态
    public String net_score = "";    //当前网络质量评分
    public String stability_score = ""; //当前网络稳定评分
    public String wait_score = "";    //当前网络等待评分

    @Override
    public String getEventId(String prefix) {
        return "link_ca_parse_fail";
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
