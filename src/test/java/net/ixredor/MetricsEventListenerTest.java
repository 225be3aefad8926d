package net.ixredor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.host.FreshStart;
import app.httpdns.HttpDnsManager;

import backend.Backend;
import backend.TrackerInbox;

import dart.Dart;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import json.adapter.JsonUtils;

/** The HTTP metrics of the app's client: each call measured, then reported as quality events. */
@RunWith(RobolectricTestRunner.class)
public class MetricsEventListenerTest {
    private static Backend backend;
    /**
     * Holds the backend's own host list so restoreBackend can put it back, since the backend is
     * shared by other test classes.
     */
    private static List<String> hosts;
    private Dart dart;

    /** Before the app starts: the start's HttpDNS asks the backend's TimeConfig for its hosts. */
    @BeforeClass
    public static void startBackend() throws Exception {
        backend = Backend.shared();
        hosts = backend.settings.httpDnsHosts;
        backend.settings.httpDnsHosts = new ArrayList<>(List.of("localhost=127.0.0.1"));
    }

    @AfterClass
    public static void restoreBackend() {
        backend.settings.httpDnsHosts = hosts;
    }

    @Before
    public void startApp() {
        // The start installed the client (Launcher.initBeforeAppCreated); consent switches HttpDNS
        // and the tracker's sending on.
        dart = Dart.startApp();
        assertEquals(true, dart.call("luban_launcher", "setAuthStatus", true).value());
        assertEquals(true, dart.call("inke_data_analytics", "init",
                Collections.singletonMap("uploadUrl", backend.baseUrl() + TrackerInbox.PATH)).value());
        // Waits for the cached localhost address, so that the /debug call below goes through
        // HttpDNS and reports dns_optimize "1".
        assertTrue(dart.pumpUntil(() -> HttpDnsManager.getInstance().hasCachedIp("localhost", "127.0.0.1")));
    }

    @After
    public void stop() {
        FreshStart.serviceInfo();
        FreshStart.httpClient();
    }

    /**
     * Returns the network channel's reply map; the tests read its "code" entry for the HTTP
     * status.
     */
    private Map<String, Object> get(String url) {
        return dart.call("inke_network", "get2", Collections.singletonMap("url", url)).value();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void callsAreMeasuredAndGoAsOneQualityEventWhenTheAppLeavesTheForeground() {
        // The tracker's own uploads go through the same client but are not measured.
        Map<String, Object> event = new HashMap<>();
        event.put("eid", "metrics_probe");
        event.put("etype", "click");
        event.put("isRealTime", true);
        // The probe is uploaded through the same client before the measured calls, which lets the
        // test show later that its inbox path is missing from net_infos.
        assertEquals(true, dart.call("inke_data_analytics", "track", event).value());
        assertTrue(dart.pumpUntil(() -> backend.tracker.events("metrics_probe").size() == 1));

        assertEquals(200, get("http://localhost:" + backend.port() + "/debug").get("code"));
        // A literal IP host does not go through HttpDNS, so this record later shows dns_optimize
        // "0". The 404 reply is still measured.
        assertEquals(404, get("http://127.0.0.1:" + backend.port() + "/svc/METRICS").get("code"));
        // While the app is in the foreground, nothing has been reported yet.
        assertTrue(backend.tracker.events("moni_network").isEmpty());

        // Pausing and stopping the activity takes the app out of the foreground, which sends the
        // pending records.
        dart.controller.pause().stop();
        assertTrue(dart.pumpUntil(() -> backend.tracker.events("moni_network").size() == 1));
        TrackerInbox.Event quality = backend.tracker.events("moni_network").get(0);
        assertEquals("quality", quality.etype);
        Map<String, Object> batch = (Map<String, Object>) ((Map<String, Object>) quality.event).get("md_einfo");
        Map<String, Map<String, Object>> byPath = new HashMap<>();
        // net_infos arrives as a JSON string. It is parsed into a list and keyed by reqPath, so a
        // repeated path would keep only its last record.
        for (Object r : JsonUtils.fromJson((String) batch.get("net_infos"), List.class)) {
            Map<String, Object> record = (Map<String, Object>) r;
            byPath.put((String) record.get("reqPath"), record);
        }
        assertFalse(byPath.containsKey(TrackerInbox.PATH));

        Map<String, Object> debug = byPath.get("/debug");
        assertEquals("localhost", debug.get("reqHost"));
        assertEquals("GET", debug.get("reqMethod"));
        assertEquals("200", debug.get("respCode"));
        assertEquals("127.0.0.1", debug.get("ip"));
        // The host and address HttpDNS chose.
        assertEquals("1", debug.get("dns_optimize"));
        // The exid itself is the failure message, so a mismatch shows the value.
        assertTrue((String) debug.get("exid"), ((String) debug.get("exid")).matches("[0-9a-f]{32}"));
        // The monitor's level after this call's sample.
        assertFalse(((String) debug.get("net_status")).isEmpty());

        Map<String, Object> missing = byPath.get("/svc/METRICS");
        assertEquals("404", missing.get("respCode"));
        assertEquals("0", missing.get("dns_optimize"));
    }
}
