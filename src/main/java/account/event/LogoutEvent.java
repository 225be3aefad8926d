package account.event;

import app.tracker.annotation.TrackEvent;

import tech.fenmeria.tracker.model.LogType;

/**
 * The server side of a logout: its time in ms, trace id and error.
 */
@TrackEvent(md_eid = "nvwa_user_logout", md_etype = LogType.Quality)
public class LogoutEvent {
    /**
     * Every field starts as "", so an unset one is sent empty rather than null.
     */
    public String duration = "";
    public String trace_id = "";
    public String err_code = "";
    public String err_msg = "";
}
