package com.sybetro.meetfun.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.WindowManager;

import dart.Dart;

import io.flutter.plugin.common.MethodCall;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The scheme and room bridges: what the activity's intents and the room calls do. */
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
}
