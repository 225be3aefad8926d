package digest;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import json.adapter.JsonUtils;

/**
 * One tracker event as it is stored and uploaded: toJson gives its line of the upload body.
 */
public class LogRecord {
    /** The event id, with its prefix if it has one. */
    public final String eid;
    /** The event type, e.g. "click" or "quality". */
    public final String etype;
    /** The event's own fields. */
    public final JsonElement einfo;
    /** The tracker's session id when the event was made. */
    public final String session;
    /** When the event was made, in epoch milliseconds. */
    public final long time;
    /** The page the event was made on; null when the event asks for none. */
    public final String path;

    public LogRecord(String eid, String etype, JsonElement einfo, String session, long time, String path) {
        this.eid = eid;
        this.etype = etype;
        this.einfo = einfo;
        this.session = session;
        this.time = time;
        this.path = path;
    }

    public String toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("md_eid", eid);
        json.addProperty("md_etype", etype);
        json.add("md_einfo", einfo);
        json.addProperty("md_session", session);
        json.addProperty("md_time", time);
        // md_path is left out entirely, not written as null, for events that ask for no page.
        if (path != null) {
            json.addProperty("md_path", path);
        }
        // The shared Gson doesn't write nulls, so a null eid, etype, einfo or session is dropped
        // from the line.
        return JsonUtils.getGson().toJson(json);
    }
}
