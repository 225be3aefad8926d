/*
 * Carries the same fields and defaults as PushMessageInfo: each string starts as "" and each int
 * flag as 0.
 */
package push.model;

public class PushMessageMeta {
    public PushMessageMeta() {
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
