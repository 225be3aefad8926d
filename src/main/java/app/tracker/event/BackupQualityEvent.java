/*
 * Quality-type tracking event with the fixed id "link_ca_backup" whatever the prefix, not sent in
 * real time; its four fields start as empty strings.
 */
package app.tracker.event;

public class BackupQualityEvent implements TrackerEvent {

    public String cost = "";
    public String code = "";
    public String conn_state = "";
    public String msg_count = "";

    @Override
    public String getEventId(String prefix) {
        return "link_ca_backup";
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
