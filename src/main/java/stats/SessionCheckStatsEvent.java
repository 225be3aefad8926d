package stats;

import app.tracker.annotation.TrackEvent;

import tech.fenmeria.tracker.model.LogType;

/**
 * A session check: its time in ms, trace id, error and whether the session was valid ("1").
 */
@TrackEvent(md_eid = "nvwa_user_session_check", md_etype = LogType.Quality)
public class SessionCheckStatsEvent {
    public String duration = "";
    public String trace_id = "";
    public String err_code = "";
    public String err_msg = "";
    /**
     * "1" marks a valid session; duration holds milliseconds as text.
     */
    public String sid_valid = "";
}
