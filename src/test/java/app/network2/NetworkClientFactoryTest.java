package app.network2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.host.FreshStart;
import app.httpdns.HttpDnsManager;

import backend.Backend;

import dart.Dart;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The app's OkHttp client as the start-up installs it, once the user consents: HttpDNS pings the
 * addresses the TimeConfig names (here on this machine, with the system's ping) and the client
 * resolves through the chosen ones.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkClientFactoryTest {
    /** A name that only the TimeConfig resolves: the system's DNS knows nothing of it. */
    private static final String HOST = "httpdns-only.invalid";

    private static Backend backend;
    /**
     * The backend is shared across test classes, so its host list is saved here and restored after
     * the class.
     */
    private static List<String> hosts;
    private Dart dart;

    /** Before the app starts: the start's HttpDNS asks the backend's TimeConfig for its hosts. */
    @BeforeClass
    public static void startBackend() throws Exception {
        backend = Backend.shared();
        hosts = backend.settings.httpDnsHosts;
        // Both names map to 127.0.0.1. localhost is there so one host can lose its address while
        // HOST keeps the same one.
        backend.settings.httpDnsHosts = new ArrayList<>(List.of(HOST + "=127.0.0.1", "localhost=127.0.0.1"));
    }

    @AfterClass
    public static void restoreBackend() {
        backend.settings.httpDnsHosts = hosts;
    }

    @Before
    public void startApp() {
        // The start installed the client with HttpDNS off (Launcher.initBeforeAppCreated); the
        // user's consent switches it on.
        dart = Dart.startApp();
        assertEquals(true, dart.call("luban_launcher", "setAuthStatus", true).value());
        assertEquals(true, dart.call("inke_network", "init", null).value());
        // HttpDNS pings asynchronously, so the test waits until both hosts have a cached address.
        assertTrue(dart.pumpUntil(() -> HttpDnsManager.getInstance().hasCachedIp(HOST, "127.0.0.1")
                && HttpDnsManager.getInstance().hasCachedIp("localhost", "127.0.0.1")));
    }

    @After
    public void stop() {
        // These run after every test because each @Before starts the app and gives consent again.
        FreshStart.serviceInfo();
        FreshStart.httpClient();
        FreshStart.launcher();
    }

    private Dart.Reply get(String url) {
        return dart.call("inke_network", "get2", Collections.singletonMap("url", url));
    }

    @Test
    public void theClientReachesAHostAtTheAddressItsPingChose() {
        Map<String, Object> reply = get("http://" + HOST + ":" + backend.port() + Backend.TIME_CONFIG_PATH).value();
        assertEquals(200, reply.get("code"));
        assertTrue((String) reply.get("body"), ((String) reply.get("body")).contains("\"httpdns_hostnames\""));
    }

    @Test
    public void aConnectFailureOnTheChosenAddressDropsItForThatHostOnly() throws Exception {
        int closed;
        // Port 0 binds a free port, and closing the socket leaves nothing listening there, so the
        // connect is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        Dart.Reply reply = get("http://localhost:" + closed + "/");
        assertEquals(Dart.Reply.Kind.ERROR, reply.kind);
        assertEquals("1001", reply.code);

        // The address is dropped for localhost only; HOST, with the same IP, keeps it.
        assertFalse(HttpDnsManager.getInstance().hasCachedIp("localhost", "127.0.0.1"));
        assertTrue(HttpDnsManager.getInstance().hasCachedIp(HOST, "127.0.0.1"));
    }
}
