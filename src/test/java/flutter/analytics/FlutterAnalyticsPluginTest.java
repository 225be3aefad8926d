/*
 * Drives the analytics channel the way Dart would, from a started app. First, init points the
 * uploader at the shared backend's tracker inbox, and a cv is set through the atom channel. Then
 * one track call and one trackWith call go out as real-time events. Once both reach the inbox, the
 * test checks what each carries: etype, priority, the einfo map and path, a session id the two
 * share, and the common params taken from the device info.
 */
package flutter.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static dart.Dart.args;

import app.atom.AtomManager;
import app.host.MainActivity;

import backend.Backend;
import backend.TrackerInbox;

import dart.Dart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FlutterAnalyticsPluginTest {
    private static final String CHANNEL = "inke_data_analytics";

    /** The tracker uploads where the start's ServiceInfo says: to this backend. */
    private Backend backend;

    /**
     * Unchecked cast of the uploaded event body, so the assertions can read it by its md_ keys.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> line(TrackerInbox.Event event) {
        return (Map<String, Object>) event.event;
    }

    @Test
    public void trackAndTrackWithReachTheUploadUrlWithTheCommonParams() throws Exception {
        backend = Backend.shared();
        Dart dart = Dart.startApp();
        // Init has to come before any track call: the uploadUrl is the backend's base URL plus the
        // inbox path, so uploads land in backend.tracker.
        assertEquals(true, dart.call(CHANNEL, "init", args("uploadUrl", backend.baseUrl() + TrackerInbox.PATH)).value());
        assertEquals(true, dart.call("inke_atom", "setCv", "IK9.1.0_Android").value());

        // Besides eid, etype and the flags, room and count end up in md_einfo. The "path" flag
        // adds md_path. No priority is given, and the event arrives with "3".
        assertEquals(true, dart.call(CHANNEL, "track", args("eid", "live_enter", "etype", "click",
                "isRealTime", true, "path", true, "room", "r-12", "count", 3)).value());
        assertEquals(true, dart.call(CHANNEL, "trackWith", args("eid", "gift_send", "etype", "action",
                "einfo", args("gift", 7), "isRealTime", true, "priority", 1)).value());
        assertTrue(dart.pumpUntil(() -> backend.tracker.events("live_enter").size() == 1
                && backend.tracker.events("gift_send").size() == 1));

        TrackerInbox.Event enter = backend.tracker.events("live_enter").get(0);
        assertEquals("click", enter.etype);
        assertEquals("3", enter.priority);
        // The int 3 sent from Dart is compared as 3L, the long the decoded upload holds.
        assertEquals(args("room", "r-12", "count", 3L), line(enter).get("md_einfo"));
        assertEquals(MainActivity.class.getName(), line(enter).get("md_path"));
        assertEquals(32, ((String) line(enter).get("md_session")).length());
        assertEquals("IK9.1.0_Android", enter.params.get("cv"));
        assertEquals(AtomManager.getInstance().getDeviceInfo().getSmId(), enter.params.get("smid"));
        assertEquals(AtomManager.getInstance().getDeviceInfo().getIkAppId(), enter.params.get("ik_appid"));
        assertEquals("android_35", enter.params.get("osversion"));
        assertTrue(enter.params.containsKey("seq"));

        TrackerInbox.Event gift = backend.tracker.events("gift_send").get(0);
        assertEquals("action", gift.etype);
        assertEquals("1", gift.priority);
        assertEquals(args("gift", 7L), line(gift).get("md_einfo"));
        // trackWith sent no path flag, so it carries no md_path. It still shares the session of
        // the earlier track call.
        assertFalse(line(gift).containsKey("md_path"));
        assertEquals(line(enter).get("md_session"), line(gift).get("md_session"));
    }
}
