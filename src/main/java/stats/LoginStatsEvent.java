package stats;

import app.tracker.annotation.TrackEvent;

import tech.fenmeria.tracker.model.LogType;

/**
 * A login (login_type "1" by code, "12" by password): its time in ms, trace id and error.
 */
@TrackEvent(md_eid = "nvwa_user_login", md_etype = LogType.Quality)
public class LoginStatsEvent {
    public String duration = "";
    public String trace_id = "";
    public String err_code = "";
    public String err_msg = "";
    /**
     * Only "1" and "12" are used for login_type; duration is milliseconds as text.
     */
    public String login_type = "";
}
