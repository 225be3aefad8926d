/*
 * Drives the host activity and its channels and reads what comes out: intents given to the
 * activity controller become calls on the push-and-scheme channel, the room calls toggle
 * FLAG_KEEP_SCREEN_ON on the activity's window, and url_launcher's launch starts an ACTION_VIEW
 * intent or, with useWebView, an intent for SupH5Activity. Started intents are recorded by
 * Robolectric's shadow rather than run, so the web test builds the page itself from the recorded
 * intent and then calls its YMFlutter script interface directly.
 */
package com.sybetro.meetfun.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.Browser;
import android.view.WindowManager;
import android.webkit.WebView;

import com.sybetro.meetfun.R;
import com.sybetro.meetfun.web.SupH5Activity;
import com.sybetro.meetfun.web.SupJSInterface;

import dart.Dart;

import io.flutter.plugin.common.MethodCall;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.Map;

/**
 * The scheme, room and URL bridges: what the activity's intents, the room calls and launch do; launch
 * with useWebView opens the app's web page, whose script talks to Dart until closeWebView.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkPluginsTest {
    private Dart dart;

    @Before
    public void startApp() {
        dart = Dart.startApp();
    }

    @Test
    public void aSchemeOrPushIntentOpensItsPageInDart() {
        dart.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("yimi://room?id=9")));
        dart.controller.newIntent(new Intent().putExtra("EXTRA_PUSH", "{\"page\":\"chat\"}"));

        List<MethodCall> calls = dart.calls("yimi.pushwebopen.flutter.bridge");
        // Two calls in intent order: the scheme URI string unchanged, then the push extra's JSON
        // string, unparsed.
        assertEquals(2, calls.size());
        assertEquals("openSchemePage", calls.get(0).method);
        assertEquals("yimi://room?id=9", calls.get(0).arguments);
        assertEquals("openPushPage", calls.get(1).method);
        assertEquals("{\"page\":\"chat\"}", calls.get(1).arguments);
    }

    @Test
    public void enteringARoomKeepsTheScreenOnUntilLeavingIt() {
        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        assertEquals("", dart.call("yimi.room.link.bridge", "enterRoom", null).value());
        // Masks the one flag bit, so other window flags cannot affect the check.
        assertTrue((dart.activity.getWindow().getAttributes().flags & keepOn) != 0);
        assertEquals("", dart.call("yimi.room.link.bridge", "leaveRoom", null).value());
        assertEquals(0, dart.activity.getWindow().getAttributes().flags & keepOn);
    }

    @Test
    public void launchOpensTheUrlWithItsHeaders() {
        assertEquals(true, dart.call("plugins.flutter.io/url_launcher", "launch",
                Map.of("url", "https://example.test/page", "headers", Map.of("Referer", "app"))).value());
        Intent opened = shadowOf(dart.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.test/page", opened.getDataString());
        // The headers map is expected as a Bundle under Browser.EXTRA_HEADERS on the started
        // intent.
        assertEquals("app", opened.getBundleExtra(Browser.EXTRA_HEADERS).getString("Referer"));
    }

    @Test
    public void launchInTheWebViewOpensThePageWhoseScriptCallsDartUntilCloseWebView() {
        String channel = "plugins.flutter.io/url_launcher";
        assertEquals(true, dart.call(channel, "launch",
                Map.of("url", "http://127.0.0.1:18080/help", "useWebView", true)).value());
        Intent opened = shadowOf(dart.activity).getNextStartedActivity();
        assertEquals(SupH5Activity.class.getName(), opened.getComponent().getClassName());
        // setup() takes the page through create, start and resume, so its WebView has loaded the
        // URL before the check.
        SupH5Activity page = Robolectric.buildActivity(SupH5Activity.class, opened).setup().get();
        ShadowWebView web = shadowOf((WebView) page.findViewById(R.id.webview));
        assertEquals("http://127.0.0.1:18080/help", web.getLastLoadedUrl());

        ((SupJSInterface) web.getJavascriptInterface("YMFlutter")).postMessage("{\"message\":\"share\",\"data\":\"{\\\"id\\\":3}\"}");
        // The data field is a JSON string inside JSON, hence the double escaping; Dart is expected
        // to get message as the method and data, still unparsed, as the arguments.
        assertTrue(dart.pumpUntil(() -> !dart.calls(channel).isEmpty()));
        MethodCall call = dart.calls(channel).get(0);
        assertEquals("share", call.method);
        assertEquals("{\"id\":3}", call.arguments);

        assertNull(dart.call(channel, "closeWebView", null).value());
        // A 50 ms pump gives the close time to reach the page before isFinishing is checked.
        dart.pump(50);
        assertTrue(page.isFinishing());
    }
}
