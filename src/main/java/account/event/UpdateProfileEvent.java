package account.event;

import app.tracker.annotation.TrackEvent;

import tech.fenmeria.tracker.model.LogType;

/**
 * A profile update (update_type "2": a partial one): its time in ms, trace id and error.
 */
@TrackEvent(md_eid = "nvwa_user_update_profile", md_etype = LogType.Quality)
public class UpdateProfileEvent {
    /**
     * Every field starts as "", so an unset one is sent empty, not null.
     */
    public String duration = "";
    public String trace_id = "";
    public String err_code = "";
    public String err_msg = "";
    public String update_type = "";
}
