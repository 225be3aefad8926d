/*
 * Quality event carrying one round-trip time plus location and network-score fields, all strings
 * that default to empty; the id is fixed, the prefix is ignored, and it is not sent in real time.
 */
package app.tracker.event;

public class ConnRttEvent implements TrackerEvent {

    public String rtt = "";
    public String coutry = "";      //国家
    public String provience = "";   //省份
    public String city = "";        //城市
    public String net_status = "";    //当前网络状态
    public String net_score = "";    //当前网络质量评分
    public String stability_score = ""; //当前网络稳定评分
    public String wait_score = "";    //当前网络等待评分

    @Override
    public String getEventId(String prefix) {
        return "link_ca_conn_rtt";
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
