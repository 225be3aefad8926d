package app.network2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.host.FreshStart;
import app.httpdns.HttpDnsManager;
import app.init.SdkStarter;

import backend.Backend;

import dart.Dart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import solmevan.SolmeVanMonitor;

/**
 * The app's OkHttp client as the start-up installs it: HttpDNS pings the addresses the TimeConfig
 * names (here on this machine, with the system's ping) and the client resolves through the chosen
 * ones.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkClientFactoryTest {
    /** A name that only the TimeConfig resolves: the system's DNS knows nothing of it. */
    private static final String HOST = "httpdns-only.invalid";

    private Backend backend;
    private List<String> hosts;
    private Dart dart;

    @Before
    public void startAsTheLauncherDoes() throws Exception {
        FreshStart.serviceInfo();
        FreshStart.httpClient();
        backend = Backend.shared();
        hosts = backend.settings.httpDnsHosts;
        backend.settings.httpDnsHosts = new ArrayList<>(List.of(HOST + "=127.0.0.1", "localhost=127.0.0.1"));
        dart = Dart.startApp();
        Application app = RuntimeEnvironment.getApplication();
        // Launcher.initBeforeAppCreated: the monitor, ServiceInfo (whose CONNECT_CONFIG_REFRESH
        // names the TimeConfig), the client; then initAfterAppCreated switches HttpDNS on.
        SolmeVanMonitor.getInstance().init(app);
        SdkStarter.start(app);
        NetworkClientFactory.install(app);
        NetworkClientFactory.enableSigning();
        assertEquals(true, dart.call("inke_network", "init", null).value());
        assertTrue(dart.pumpUntil(() -> HttpDnsManager.getInstance().hasCachedIp(HOST, "127.0.0.1")
                && HttpDnsManager.getInstance().hasCachedIp("localhost", "127.0.0.1")));
    }

    @After
    public void stop() {
        FreshStart.serviceInfo();
        FreshStart.httpClient();
        backend.settings.httpDnsHosts = hosts;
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
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        Dart.Reply reply = get("http://localhost:" + closed + "/");
        assertEquals(Dart.Reply.Kind.ERROR, reply.kind);
        assertEquals("1001", reply.code);

        assertFalse(HttpDnsManager.getInstance().hasCachedIp("localhost", "127.0.0.1"));
        assertTrue(HttpDnsManager.getInstance().hasCachedIp(HOST, "127.0.0.1"));
    }
}
