/*
 * Checks the app start before and after consent against the shared backend. serviceInfoFetched
 * looks for a GET of the ServiceInfo info path among the requests the backend recorded. stored
 * searches the tracker's normal-priority active store for a line whose md_eid matches.
 */
package app.launcher2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.meta.ChannelProvider;
import app.serviceinfo.ServiceInfoManager;
import app.tracker.IKTracker;

import backend.Backend;
import backend.TrackerInbox;

import dart.Dart;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tech.fenmeria.network.IKNetworkManager;
import tech.fenmeria.tracker.model.TrackerPriority;

/**
 * The start-up sequence as the app's process start runs it (Launcher.initBeforeAppCreated): the
 * environment's ServiceInfo table, the app's client, the tracker and its app events, with the
 * refresh and the sending off; once the user agrees (luban_launcher init), ServiceInfo is fetched
 * from the backend and the tracker uploads what waited.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws IOException {
        backend = Backend.shared();
    }

    private static boolean serviceInfoFetched() {
        return backend.requests().stream().anyMatch(r -> r.startsWith("GET /api/v2/base/serviceinfo/info"));
    }

    private static boolean stored(String eid) {
        // Matches the raw stored JSON text, so an event is found while it still waits to be
        // uploaded.
        return IKTracker.getInstance().getStorage().getStorage(TrackerPriority.Normal)
                .getActiveNormalStore().values().stream().anyMatch(l -> l.contains("\"md_eid\":\"" + eid + "\""));
    }

    @Test
    public void theStartWaitsForConsentThenFetchesServiceInfoAndUploadsTheAppEvents() {
        Dart dart = Dart.startApp();
        // The heartbeat's event id is the channel's eid prefix followed by _app_heartbeat.
        String heartbeat = ChannelProvider.getInstance(RuntimeEnvironment.getApplication()).eidPrefix + "_app_heartbeat";
        // Before any fetch, CLIENT_LOG_UPLOAD already points at the backend's tracker inbox, so
        // the value comes from the table set at start.
        assertEquals(backend.baseUrl() + TrackerInbox.PATH, ServiceInfoManager.getInstance().getValue("CLIENT_LOG_UPLOAD"));
        assertNotNull(IKNetworkManager.getInstance().getOkHttpClient());
        assertTrue(dart.pumpUntil(() -> stored(heartbeat)));
        // One more second after the heartbeat is stored, with no fetch and no upload, shows that
        // both wait for consent.
        dart.pump(1000);
        assertFalse(serviceInfoFetched());
        assertTrue(backend.tracker.events(heartbeat).isEmpty());

        Map<String, Object> channel = new HashMap<>();
        channel.put("groupId", "im");
        channel.put("groupName", "Messages");
        channel.put("channelId", "im_chat");
        channel.put("channelName", "Chat");
        channel.put("importance", 3);
        Map<String, Object> args = new HashMap<>();
        args.put("channels", List.of(channel));
        // Consent: luban_launcher init with a single notification channel.
        assertEquals(true, dart.call("luban_launcher", "init", args).value());
        assertTrue(dart.pumpUntil(LauncherTest::serviceInfoFetched));
        // The heartbeat stored before consent now reaches the backend.
        assertTrue(dart.pumpUntil(() -> !backend.tracker.events(heartbeat).isEmpty()));
    }
}
