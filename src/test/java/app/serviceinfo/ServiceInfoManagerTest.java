package app.serviceinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.host.FreshStart;
import app.init.SdkStarter;

import backend.Backend;

import dart.Dart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Collections;

/** ServiceInfo as the start-up starts it, and the rules its table rests on. */
@RunWith(RobolectricTestRunner.class)
public class ServiceInfoManagerTest {
    private static final String CHANNEL = "nvwa_serviceinfo";

    private Backend backend;
    private Dart dart;

    @Before
    public void startApp() {
        dart = Dart.startApp();
        // ServiceInfo fetches with the HTTP layer's client, which the start-up sets up.
        assertEquals(true, dart.call("inke_network", "init", null).value());
    }

    @After
    public void stopBackend() {
        // Both resets run even when the test made no backend, because the start-up's ServiceInfo
        // and launcher exist in every test.
        FreshStart.serviceInfo();
        FreshStart.launcher();
        if (backend != null) {
            backend.stop();
        }
    }

    /**
     * Only GETs on the service-info path with a query count, so other requests on the shared
     * backend don't change the number.
     */
    private static int fetches(Backend backend) {
        int n = 0;
        for (String request : backend.requests()) {
            if (request.startsWith("GET " + Backend.SERVICE_INFO_PATH + "?")) {
                n++;
            }
        }
        return n;
    }

    /** Lets the fake clock of the Handlers jump ahead. */
    private static void clockAhead(Duration duration) {
        // Runs every main-looper task that falls due within the duration, so a refresh posted with
        // a shorter delay fires here.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private String getUrl(String key) {
        return dart.call(CHANNEL, "getUrl", Collections.singletonMap("key", key)).value();
    }

    @Test
    public void sdkStarterStartsItOnTheEnvironmentsBaseUrlWithRefreshOffUntilEnabled() throws Exception {
        Backend shared = Backend.shared();
        ServiceInfoManager manager = ServiceInfoManager.getInstance();
        // The shared backend keeps earlier requests, so this test counts from this baseline.
        int before = fetches(shared);

        // SdkStarter.start ran in the app's start (Launcher.initBeforeAppCreated).
        // The manifest's default environment (qa) names the backend stand-in on this machine.
        assertEquals("http://127.0.0.1:18080", manager.getConfigName());
        // Half a second with no new fetch shows refresh stays off after the start.
        dart.pump(500);
        assertEquals(before, fetches(shared));
        String timeConfigUrl = shared.url("CONNECT_CONFIG_REFRESH");
        // The bundled table holds paths on the base URL, so only the fetched one maps a URL back to its key.
        assertEquals(timeConfigUrl, manager.getValue("CONNECT_CONFIG_REFRESH"));
        assertEquals("", manager.resolveUrl(timeConfigUrl + "?lc=1"));

        SdkStarter.enable();
        // The "?lc=1" query doesn't stop the match once the fetched table is in, so resolveUrl
        // compares the URL without its query.
        assertTrue(dart.pumpUntil(() -> "CONNECT_CONFIG_REFRESH".equals(manager.resolveUrl(timeConfigUrl + "?lc=1"))));
        assertTrue(fetches(shared) > before);
    }

    @Test
    public void theTableFallsBackToTheBundledOneWhenTheServerFailsOrTheStoredOneCantBeRead() throws Exception {
        // Another base URL than the start's.
        FreshStart.serviceInfo();
        backend = Backend.start(0);
        backend.putService("FEED_LIST", "/feed/list");
        // A count of 1 fails only the first fetch, so the restart below gets a good answer.
        backend.fail(Backend.SERVICE_INFO_PATH, 500, 1);
        dart.call(CHANNEL, "init", Collections.singletonMap("baseUrl", backend.baseUrl()));

        // Before any fetch, and after a failed one, the table bundled with the app answers.
        assertEquals(backend.baseUrl() + "/log/upload", getUrl("CLIENT_LOG_UPLOAD"));
        dart.call(CHANNEL, "startRefresh", null);
        assertTrue(dart.pumpUntil(() -> fetches(backend) == 1));
        // Lets the failed response be handled before the table is read.
        dart.pump(300);
        assertEquals(backend.baseUrl() + "/log/upload", getUrl("CLIENT_LOG_UPLOAD"));
        assertEquals("", getUrl("FEED_LIST"));

        // A good fetch brings the server's table.
        dart.call(CHANNEL, "stopRefresh", null);
        // Stopping and starting again fetches at once instead of waiting out the 10 minutes that
        // follow a failure.
        dart.call(CHANNEL, "startRefresh", null);
        assertTrue(dart.pumpUntil(() -> backend.url("FEED_LIST").equals(getUrl("FEED_LIST"))));
        dart.call(CHANNEL, "stopRefresh", null);

        // The next process start: the stored copy can't be decrypted (the code's AES key is a
        // placeholder here), so the store falls back to the bundled table again.
        FreshStart.serviceInfo();
        dart.call(CHANNEL, "init", Collections.singletonMap("baseUrl", backend.baseUrl()));
        assertEquals("", getUrl("FEED_LIST"));
        assertEquals(backend.baseUrl() + "/log/upload", getUrl("CLIENT_LOG_UPLOAD"));
    }

    @Test
    public void afterASuccessItRefreshesEvery3SecondsAfterAFailureItWaits10Minutes() throws Exception {
        // Another base URL than the start's.
        FreshStart.serviceInfo();
        backend = Backend.start(0);
        dart.call(CHANNEL, "init", Collections.singletonMap("baseUrl", backend.baseUrl()));
        dart.call(CHANNEL, "startRefresh", null);
        assertTrue(dart.pumpUntil(() -> fetches(backend) == 1));
        dart.pump(300);

        // 2.4 s after the success is short of the 3 s interval, so there is still one fetch.
        clockAhead(Duration.ofMillis(2400));
        dart.pump(300);
        assertEquals(1, fetches(backend));
        // 2.4 s plus 0.6 s makes the full 3 s, so the second fetch goes out.
        clockAhead(Duration.ofMillis(600));
        assertTrue(dart.pumpUntil(() -> fetches(backend) == 2));
        dart.pump(300);

        // A count of 0 fails every request from here on.
        backend.fail(Backend.SERVICE_INFO_PATH, 500, 0);
        clockAhead(Duration.ofSeconds(3));
        assertTrue(dart.pumpUntil(() -> fetches(backend) == 3));
        dart.pump(300);

        // 3 s, 20 s and 9 min add up to 9 min 23 s after the failure, below 10 minutes, so no
        // fetch runs; neither a 3 s nor a 20 s retry exists after a failure.
        clockAhead(Duration.ofSeconds(3));
        clockAhead(Duration.ofSeconds(20));
        clockAhead(Duration.ofMinutes(9));
        dart.pump(300);
        assertEquals(3, fetches(backend));
        // One more minute makes 10 min 23 s, past the 10 minute wait.
        clockAhead(Duration.ofMinutes(1));
        assertTrue(dart.pumpUntil(() -> fetches(backend) == 4));
    }
}
