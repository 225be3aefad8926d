package startup;

import app.tracker.annotation.TrackEvent;

import tech.fenmeria.tracker.model.LogType;

/**
 * The user SDK's start (once per process).
 */
@TrackEvent(md_eid = "nvwa_user_startup", md_etype = LogType.Quality)
public class StartupEvent {
}
