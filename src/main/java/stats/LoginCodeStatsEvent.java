package stats;

import app.tracker.annotation.TrackEvent;

import tech.fenmeria.tracker.model.LogType;

/**
 * A request for a login code: its time in ms, trace id and error.
 */
@TrackEvent(md_eid = "nvwa_user_login_code", md_etype = LogType.Quality)
public class LoginCodeStatsEvent {
    /**
     * duration holds milliseconds as text; no field is ever null.
     */
    public String duration = "";
    public String trace_id = "";
    public String err_code = "";
    public String err_msg = "";
}
