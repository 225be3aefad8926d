package report;

import app.tracker.annotation.TrackEvent;

import tech.fenmeria.tracker.model.LogType;

/**
 * One dial test's result, as the radar's tasks fill it in: the mode (icmpping, tcpping, zalreto,
 * tracert), the task id, the dial config's name, start and end time (ms), the host, the result code
 * (0 for success) with its error message, and the mode's measurements as JSON. Sent to the tracker
 * as a quality event (ReportSender).
 */
@TrackEvent(md_eid = "luban_radar", md_etype = LogType.Quality, isRealTime = true)
public class ReportData {
    /**
     * Every field starts as an empty string or 0, so a field left unset is never null.
     */
    public String mode = "";
    public String task_id = "";
    public String dial_radar_name = "";
    public long start_time;
    public long end_time;
    public String host = "";
    /**
     * 0 means success; any other code comes with resp_error_msg.
     */
    public int resp_code;
    public String resp_error_msg = "";
    public String radar_data = "";
}
