package app.obronix.flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import backend.Backend;

import dart.Dart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ServiceInfoPluginTest {
    private static final String CHANNEL = "nvwa_serviceinfo";

    @Test
    public void initThenStartRefreshFetchesTheTableThatGetUrlAnswers() throws Exception {
        // The backend the manifest's base URL names, on which the start (SdkStarter) inits ServiceInfo.
        Backend backend = Backend.shared();
        // The service is registered before the app starts, since the start inits ServiceInfo
        // against this backend.
        backend.putService("FEED_LIST", "/feed/list");
        Dart dart = Dart.startApp();
        // ServiceInfo fetches with the HTTP layer's client, which Dart sets up first.
        assertEquals(true, dart.call("inke_network", "init", null).value());

        // Dart's init comes after the start's, which stays in force.
        assertEquals("", dart.call(CHANNEL, "init", Collections.singletonMap("baseUrl", backend.baseUrl())).value());
        assertEquals(backend.baseUrl(), dart.call(CHANNEL, "getBaseUrl", null).value());
        // Only the bundled table so far: refresh is off until startRefresh.
        assertEquals("", dart.call(CHANNEL, "getUrl", Collections.singletonMap("key", "FEED_LIST")).value());

        assertEquals("", dart.call(CHANNEL, "startRefresh", null).value());
        // Refresh runs in the background, so the test pumps until getUrl matches what the backend
        // reports.
        assertTrue(dart.pumpUntil(() -> backend.url("FEED_LIST").equals(
                dart.call(CHANNEL, "getUrl", Collections.singletonMap("key", "FEED_LIST")).value())));
        // The resolved URL is the base URL followed by the registered path.
        assertEquals(backend.baseUrl() + "/feed/list",
                dart.call(CHANNEL, "getUrl", Collections.singletonMap("key", "FEED_LIST")).value());
        assertEquals("", dart.call(CHANNEL, "stopRefresh", null).value());
        assertEquals("Android " + Build.VERSION.RELEASE, dart.call(CHANNEL, "getPlatformVersion", null).value());
    }
}
