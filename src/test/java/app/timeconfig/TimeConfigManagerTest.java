/*
 * Runs TimeConfigManager against the local Backend, whose settings make its time-config document
 * set the HTTP DNS refresh to 30 seconds. Before each test, ServiceInfo is reset, the backend and
 * app start, the network layer is initialised and a recording listener is added. polls() counts
 * the GETs that reached the time-config path, and clockAhead moves the main Looper's fake clock so
 * that delayed polls fire at once. One test lets TimeConfig start from ServiceInfo's table; the
 * other calls init directly on a stopped backend and later restarts it on the same port.
 */
package app.timeconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.host.FreshStart;

import backend.Backend;

import config.TimeConfig;

import dart.Dart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import timeconfig.ResultCallback;

@RunWith(RobolectricTestRunner.class)
public class TimeConfigManagerTest {
    private Backend backend;
    private Dart dart;
    /** What TimeConfigManager told its listener, in order. */
    private final List<String> told = Collections.synchronizedList(new ArrayList<>());
    /**
     * Turns each result into one string, so a whole sequence can be compared with one
     * assertEquals; error code 1001 becomes "failure 1001".
     */
    private final ResultCallback listener = new ResultCallback() {
        @Override
        public void onFailure(int errorCode, String errorMsg, Throwable e) {
            told.add("failure " + errorCode);
        }

        @Override
        public void onSuccess(TimeConfig config) {
            told.add("success, refresh " + config.httpdns_refresh_timeout + " s");
        }
    };

    @Before
    public void startAppAndBackend() throws Exception {
        FreshStart.serviceInfo();
        Backend.Settings settings = Backend.Settings.fromSystemProperties();
        // Port 0 lets the system pick a free port; backend.port() reads the one chosen.
        settings.port = 0;
        settings.httpDnsRefreshSeconds = 30;
        backend = Backend.start(settings);
        dart = Dart.startApp();
        assertEquals(true, dart.call("inke_network", "init", null).value());
        TimeConfigManager.getInstance().addListener(listener);
    }

    @After
    public void stopBackend() {
        FreshStart.serviceInfo();
        backend.stop();
    }

    private int polls() {
        int n = 0;
        for (String request : backend.requests()) {
            // The "?" keeps only requests with a query string; requests to other paths are not
            // counted.
            if (request.startsWith("GET " + Backend.TIME_CONFIG_PATH + "?")) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void itPollsTheUrlThatServiceInfoGivesAndTellsListeners() {
        dart.call("nvwa_serviceinfo", "init", Collections.singletonMap("baseUrl", backend.baseUrl()));
        dart.call("nvwa_serviceinfo", "startRefresh", null);

        // The first request through the app's client starts TimeConfig on CONNECT_CONFIG_REFRESH.
        assertTrue(dart.pumpUntil(() -> !told.isEmpty()));
        assertEquals(Collections.singletonList("success, refresh 30 s"), told);
        // The manager's URL is the backend's CONNECT_CONFIG_REFRESH entry, so it came from the
        // fetched ServiceInfo table.
        assertEquals(backend.url("CONNECT_CONFIG_REFRESH"), TimeConfigManager.getInstance().baseUrl);
        TimeConfig config = TimeConfigManager.getInstance().getConfig();
        assertTrue(config.httpdns_switch);
        assertEquals("localhost", config.httpdns_hostnames.get(0).hostname);
    }

    @Test
    public void failuresAreRetriedAtOnceUntilAConfigArrivesThenItPollsAtTheServersInterval() throws Exception {
        // Nothing listens on the port yet: every request fails (1001) and is retried at once, 30 times.
        Backend.Settings settings = backend.settings;
        // The settings are kept first, so the backend can come back with the same document.
        backend.stop();
        TimeConfigManager.getInstance().init(RuntimeEnvironment.getApplication(),
                backend.baseUrl() + Backend.TIME_CONFIG_PATH);
        // 31 results: the first attempt plus its 30 immediate retries.
        assertTrue(dart.pumpUntil(() -> told.size() == 31));
        dart.pump(300);
        assertEquals(Collections.nCopies(31, "failure 1001"), told);

        // Then it polls every 2 minutes; the server's document sets the interval to 30 s.
        settings.port = backend.port();
        // Restarted on the port the stopped backend had, since the URL given to init names that
        // port.
        backend = Backend.start(settings);
        clockAhead(Duration.ofMinutes(2));
        assertTrue(dart.pumpUntil(() -> told.size() == 32));
        assertEquals("success, refresh 30 s", told.get(31));
        // The refused attempts never reached a server, so this poll is the first GET counted.
        assertEquals(1, polls());

        // A poll within 5 s of the last request answers from the fetcher's cache; let those pass.
        dart.pump(5000);
        clockAhead(Duration.ofSeconds(20));
        dart.pump(300);
        assertEquals(1, polls());
        clockAhead(Duration.ofSeconds(6));
        assertTrue(dart.pumpUntil(() -> told.size() == 33));
        assertEquals(2, polls());
    }

    /** Lets the fake clock of the Handlers jump ahead. */
    private static void clockAhead(Duration duration) {
        // idleFor runs, in time order, the main Looper's tasks that fall due within the duration.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}
