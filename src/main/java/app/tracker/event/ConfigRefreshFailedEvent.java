/*
 * Reports a config refresh failure through the TrackEvent annotation instead of TrackerEvent; both
 * codes default to -1 and failed_code to 0.
 */
package app.tracker.event;

import app.tracker.annotation.TrackEvent;

import tech.fenmeria.tracker.model.LogType;

@TrackEvent(md_eid = "link_config_prime_refresh_failed", md_etype = LogType.Quality, isRealTime = false)
public class ConfigRefreshFailedEvent {

    public int status_code = -1;
    public int error_code = -1;
    public int failed_code;
    public String failed_cause = "";

}
