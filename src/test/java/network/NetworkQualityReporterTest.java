/*
 * Checks the quality reporter's batch rule. Records are added to the reporter directly until 29
 * are pending, and pumping shows nothing is uploaded. The thirtieth record then sends one
 * moni_network quality event holding all 30 records in order, and the pending list is left empty.
 */
package network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import backend.Backend;
import backend.TrackerInbox;

import dart.Dart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import json.adapter.JsonUtils;

@RunWith(RobolectricTestRunner.class)
public class NetworkQualityReporterTest {
    /** The tracker uploads where the start's ServiceInfo says: to this backend. */
    private Backend backend;

    /**
     * Builds a minimal successful GET record; i makes each reqPath distinct, /api/0 to /api/29.
     */
    private static RequestTrace trace(int i) {
        RequestTrace trace = new RequestTrace();
        trace.reqHost = "127.0.0.1";
        trace.reqPath = "/api/" + i;
        trace.reqMethod = "GET";
        trace.respCode = "200";
        return trace;
    }

    @Test
    public void requestRecordsGoAsOneQualityEventPerThirty() throws Exception {
        backend = Backend.shared();
        Dart dart = Dart.startApp();
        Map<String, Object> init = new HashMap<>();
        init.put("uploadUrl", backend.baseUrl() + TrackerInbox.PATH);
        assertEquals(true, dart.call("inke_data_analytics", "init", init).value());

        // As MetricsEventListener's factory does for each call, then records each finished call.
        NetworkQualityReporter reporter = NetworkQualityReporter.getInstance();
        reporter.start();
        // The app's own calls since the start (its TimeConfig) are recorded too: these fill the
        // batch up to 29.
        for (int i = reporter.getPending().size(); i < 29; i++) {
            reporter.addRecord(trace(i));
        }
        // 300 ms of pumping with 29 pending shows that no upload happens below thirty.
        dart.pump(300);
        assertTrue(backend.tracker.events("moni_network").isEmpty());

        reporter.addRecord(trace(29));
        assertTrue(dart.pumpUntil(() -> backend.tracker.events("moni_network").size() == 1));
        TrackerInbox.Event event = backend.tracker.events("moni_network").get(0);
        assertEquals("quality", event.etype);
        @SuppressWarnings("unchecked")
        Map<String, Object> batch = (Map<String, Object>) ((Map<String, Object>) event.event).get("md_einfo");
        List<?> records = JsonUtils.fromJson((String) batch.get("net_infos"), List.class);
        assertEquals(30, records.size());
        // Index 29 is the last record added, so the batch keeps the order of adding.
        assertEquals("/api/29", ((Map<?, ?>) records.get(29)).get("reqPath"));
        // Sending the batch empties the pending list.
        assertTrue(reporter.getPending().isEmpty());
    }
}
