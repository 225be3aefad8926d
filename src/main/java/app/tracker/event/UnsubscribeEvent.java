/*
 * Quality event for an unsubscribe attempt holding outcome, address, cost, cause and connection
 * state, all empty by default; the prefix does not change its fixed id.
 */
package app.tracker.event;

public class UnsubscribeEvent implements TrackerEvent {

    public String stat = "";
    public String host = "";
    public String port = "";
    public String cost = "";
    public String cause = "";
    public String conn_state = "";

    @Override
    public String getEventId(String prefix) {
        return "link_ca_unsubscribe";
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
