package com.sybetro.meetfun.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.Browser;
import android.view.WindowManager;

import dart.Dart;

import io.flutter.plugin.common.MethodCall;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

/** The scheme, room and URL bridges: what the activity's intents, the room calls and launch do. */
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
        assertEquals("app", opened.getBundleExtra(Browser.EXTRA_HEADERS).getString("Referer"));
    }
}
