/*
 * Calls each method of the metrics channel once and checks what reaches the tracker. Every handler
 * replies null. Login and financial events are uploaded with priority "1" as quality events, with
 * their arguments renamed and mapped to labels. The metrics start, stage and end calls for one
 * session key leave a page-load event in the important store. The test shows that a second
 * analytics init sends it with priority "2". The image-load call is checked only for its null
 * reply.
 */
package plugin.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static dart.Dart.args;

import app.labels2.EnumLabels;
import app.tracker.IKTracker;

import backend.Backend;
import backend.TrackerInbox;

import dart.Dart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import tech.fenmeria.tracker.model.TrackerPriority;

@RunWith(RobolectricTestRunner.class)
public class LubanMetricsPluginTest {
    private static final String CHANNEL = "luban_metrics";

    /** The tracker uploads where the start's ServiceInfo says: to this backend. */
    private Backend backend;
    private Dart dart;

    /** Each handler answers Dart, with null. */
    private void call(String method, Map<String, Object> arguments) {
        assertNull(dart.call(CHANNEL, method, arguments).value());
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> einfo(String eid) {
        TrackerInbox.Event event = backend.tracker.events(eid).get(0);
        return (Map<String, Object>) ((Map<String, Object>) event.event).get("md_einfo");
    }

    @Test
    public void everyMethodAnswersAndTheMeasuresReachTheTracker() throws Exception {
        backend = Backend.shared();
        dart = Dart.startApp();
        Map<String, Object> upload = args("uploadUrl", backend.baseUrl() + TrackerInbox.PATH);
        assertEquals(true, dart.call("inke_data_analytics", "init", upload).value());

        call("loginStart", null);
        call("loginStage", args("desc", "code sent"));
        // platform 1 becomes EnumLabels.loginTypeName(1) and traceId becomes trace_id. The stage's
        // desc shows up inside "point".
        call("loginEnd", args("platform", 1, "traceId", "t-9", "errCode", 0, "errMsg", ""));
        call("financialStart", null);
        call("financialStage", args("desc", "order made"));
        call("financialEnd", args("product", "coins", "type", 0, "channel", 0, "currency", 1,
                "money", 6.0, "exchangeRate", 7.1, "orderId", "o-1", "errCode", 0, "errMsg", ""));
        // Start, stage and end share sessionKey k1. eventName 1 names the event via
        // EnumLabels.pageloadMetricName(1).
        call("metricsStart", args("eventName", 1, "sessionKey", "k1"));
        call("metricsStage", args("isIgnore", false, "desc", "layout", "sessionKey", "k1"));
        call("metricsEnd", args("eventName", 1, "sessionKey", "k1"));
        call("metricsImageLoad", args("startDate", 1700000000000L, "imageCacheOption", 1, "imageSize", 2048,
                "downloadCost", 30, "downloadState", "ok", "drawCost", 5, "errCode", 0, "errMsg", ""));

        // Login and payment go at once, from the core store.
        assertTrue(dart.pumpUntil(() -> backend.tracker.events("luban_metrics_login").size() == 1
                && backend.tracker.events("luban_metrics_financial").size() == 1));
        assertEquals("1", backend.tracker.events("luban_metrics_login").get(0).priority);
        assertEquals("quality", backend.tracker.events("luban_metrics_login").get(0).etype);
        assertEquals(EnumLabels.loginTypeName(1), einfo("luban_metrics_login").get("platform"));
        assertEquals("t-9", einfo("luban_metrics_login").get("trace_id"));
        assertTrue(((String) einfo("luban_metrics_login").get("point")).contains("code sent"));
        assertEquals("1", backend.tracker.events("luban_metrics_financial").get(0).priority);
        assertEquals("o-1", einfo("luban_metrics_financial").get("order_id"));
        // currency 1 is uploaded as EnumLabels.currencyCode(1), and orderId as order_id.
        assertEquals(EnumLabels.currencyCode(1), einfo("luban_metrics_financial").get("currency"));

        // The page load waits in the important store for the next flush.
        assertTrue(dart.pumpUntil(() -> IKTracker.getInstance().getStorage()
                .getStorage(TrackerPriority.Important).getTotalSize() == 1));
        // A second init is what flushes the important store here.
        assertEquals(true, dart.call("inke_data_analytics", "init", upload).value());
        String pageload = EnumLabels.pageloadMetricName(1);
        assertTrue(dart.pumpUntil(() -> backend.tracker.events(pageload).size() == 1));
        // The page load arrives with priority "2", and its point holds the stage desc "layout".
        assertEquals("2", backend.tracker.events(pageload).get(0).priority);
        assertTrue(((String) einfo(pageload).get("point")).contains("layout"));
    }
}
