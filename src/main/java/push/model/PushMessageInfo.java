/*
 * Plain push-message record whose fields start as empty strings and zeros, so a field that is
 * never set reads as "" or 0 rather than null.
 */
package push.model;

public class PushMessageInfo {
    public PushMessageInfo() {
    }

    public String task_id = "";
    public String timestamp = "";
    public String msg_timestamp = "";
    public String agg_type = "";
    public String push_type = "";
    public int is_notify = 0;
    public int notify_enabled = 0;
    public String brand = "";
    public String model = "";
    public String build_incremental = "";
}
