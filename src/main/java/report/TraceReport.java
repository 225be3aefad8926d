/*
 * Carries one traced event as strings, from platform and trace id to error and cost, each empty by
 * default.
 */
package report;

/**
 * 上报内容
 */
public class TraceReport {
    public String platform = "";  // 平台
    public String trace_id = "";  // 当前事件id
    public String err_msg = "";
    public String err_code = "";
    public String cost= "";
    public String extra="";
    public String point="";
}
