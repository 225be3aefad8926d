package app.obronix.flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import app.host.FreshStart;

import backend.Backend;

import dart.Dart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ServiceInfoPluginTest {
    private static final String CHANNEL = "nvwa_serviceinfo";

    private Backend backend;

    @Before
    public void startBackend() throws Exception {
        FreshStart.serviceInfo();
        backend = Backend.start(0);
        backend.putService("FEED_LIST", "/feed/list");
    }

    @After
    public void stopBackend() {
        FreshStart.serviceInfo();
        backend.stop();
    }

    @Test
    public void initThenStartRefreshFetchesTheTableThatGetUrlAnswers() {
        Dart dart = Dart.startApp();
        // ServiceInfo fetches with the HTTP layer's client, which Dart sets up first.
        assertEquals(true, dart.call("inke_network", "init", null).value());

        assertEquals("", dart.call(CHANNEL, "init", Collections.singletonMap("baseUrl", backend.baseUrl())).value());
        assertEquals(backend.baseUrl(), dart.call(CHANNEL, "getBaseUrl", null).value());
        // Only the bundled table so far: refresh is off until startRefresh.
        assertEquals("", dart.call(CHANNEL, "getUrl", Collections.singletonMap("key", "FEED_LIST")).value());

        assertEquals("", dart.call(CHANNEL, "startRefresh", null).value());
        assertTrue(dart.pumpUntil(() -> backend.url("FEED_LIST").equals(
                dart.call(CHANNEL, "getUrl", Collections.singletonMap("key", "FEED_LIST")).value())));
        assertEquals(backend.baseUrl() + "/feed/list",
                dart.call(CHANNEL, "getUrl", Collections.singletonMap("key", "FEED_LIST")).value());
        assertEquals("", dart.call(CHANNEL, "stopRefresh", null).value());
        assertEquals("Android " + Build.VERSION.RELEASE, dart.call(CHANNEL, "getPlatformVersion", null).value());
    }
}
