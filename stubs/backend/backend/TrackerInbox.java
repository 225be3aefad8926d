// Stands in for the server that takes the analytics tracker's uploads (see Backend.java). Client:
// app.tracker3.TrackerUploader.sendBytes: a POST to the URL of ServiceInfo key CLIENT_LOG_UPLOAD
// with the tracker's common parameters (tech.fenmeria.tracker.TrackerAtomManager.buildParams) and
// md_priority in the query, and as body the gzipped JSON lines of the events (compressLines /
// compressEvents: one digest.LogRecord.toJson() a line); the answer is read as
// app.model.BaseResponse {dm_error, error_msg}, 0 meaning the batch may be deleted.
// Each event is logged as a line and kept: events() and GET /debug/events[?eid=...].
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public final class TrackerInbox {
    /** The path of CLIENT_LOG_UPLOAD; net.ixredor.MetricsEventListener leaves /log/upload out of its records. */
    public static final String PATH = "/log/upload";

    /** One event as it arrived. */
    public static final class Event {
        public final long received;
        /** From the line's md_eid (or eid, event_id); "" when it has none. */
        public final String eid;
        /** From the line's md_etype (or etype, event_type). */
        public final String etype;
        /** md_priority of the upload. */
        public final String priority;
        /** The upload's query parameters (the tracker's common parameters). */
        public final Map<String, String> params;
        /** The line parsed (maps, lists, strings, numbers), or the line itself when it is not JSON. */
        public final Object event;

        Event(long received, String eid, String etype, String priority, Map<String, String> params, Object event) {
            this.received = received;
            this.eid = eid;
            this.etype = etype;
            this.priority = priority;
            this.params = params;
            this.event = event;
        }
    }

    private final Backend backend;
    private final List<Event> events = new ArrayList<>();

    TrackerInbox(Backend backend) {
        this.backend = backend;
    }

    /** Every event so far, oldest first; with an eid, only those. */
    public synchronized List<Event> events(String eid) {
        List<Event> out = new ArrayList<>();
        for (Event e : events) {
            if (eid == null || eid.equals(e.eid)) out.add(e);
        }
        return out;
    }

    public List<Event> events() {
        return events(null);
    }

    public synchronized void clear() {
        events.clear();
    }

    Backend.Reply upload(Backend.Req req) throws IOException {
        byte[] raw = req.body;
        boolean gzipped = raw.length >= 2 && (raw[0] & 0xff) == 0x1f && (raw[1] & 0xff) == 0x8b;
        if (gzipped) {
            try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(raw))) {
                raw = in.readAllBytes();
            } catch (IOException e) {
                backend.log("tracker: a broken gzip body of " + req.body.length + " bytes: " + e);
                return Backend.Reply.result(400, 400, "broken gzip body");
            }
        } else {
            backend.log("tracker: the body is not gzipped (" + raw.length + " bytes); read as plain lines");
        }
        String priority = req.query.getOrDefault("md_priority", "");
        Map<String, String> params = Collections.unmodifiableMap(new LinkedHashMap<>(req.query));
        long now = System.currentTimeMillis();
        int count = 0;
        for (String line : new String(raw, StandardCharsets.UTF_8).split("\n")) {
            if (line.trim().isEmpty()) continue;
            Object parsed = line;
            String eid = "";
            String etype = "";
            try {
                JsonElement json = JsonParser.parseString(line);
                parsed = Backend.GSON.fromJson(json, new TypeToken<Object>() {}.getType());
                if (json.isJsonObject()) {
                    eid = field(json.getAsJsonObject(), "md_eid", "eid", "event_id");
                    etype = field(json.getAsJsonObject(), "md_etype", "etype", "event_type");
                }
            } catch (RuntimeException e) {
                // not JSON: kept as the line itself
            }
            synchronized (this) {
                events.add(new Event(now, eid, etype, priority, params, parsed));
            }
            count++;
            backend.log("event " + (eid.isEmpty() ? "(no eid)" : eid) + " etype=" + etype + " priority=" + priority
                    + " uid=" + params.getOrDefault("uid", "") + " " + (line.length() > 400 ? line.substring(0, 400) + "..." : line));
        }
        backend.log("tracker: " + count + " event(s) with " + params.size() + " query parameter(s): " + params.keySet());
        return Backend.Reply.result(200, 0, "");
    }

    private static String field(JsonObject o, String... names) {
        for (String n : names) {
            JsonElement e = o.get(n);
            if (e != null && e.isJsonPrimitive()) return e.getAsString();
        }
        return "";
    }
}
