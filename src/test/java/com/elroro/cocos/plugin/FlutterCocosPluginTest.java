package com.elroro.cocos.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import dart.Dart;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.platform.PlatformView;

import org.elroro.cocos3.lib.CocosView;
import org.elroro.cocos3.lib.JsbBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * The Cocos game view: Dart creates the platform view with its options, gets the view's channel,
 * and hears the game's script messages on flutter_cocos_plugin as receivedCocosMessage; the view
 * keeps the screen on and the game's log lines reach the app's log. (No game runs: the engine's
 * native side is a stand-in, so the view keeps its loading background.)
 */
@RunWith(RobolectricTestRunner.class)
public class FlutterCocosPluginTest {

    @Test
    public void aGameViewIsMadeAndItsScriptsMessagesReachDart() throws Exception {
        Dart dart = Dart.startApp();
        Map<String, Object> options = new HashMap<>();
        options.put("gameId", 3);
        options.put("translucentBg", true);
        options.put("tskey", "ts");
        // What the engine does when Dart creates a view of this type.
        PlatformView view = dart.activity.getFlutterEngine().getPlatformViewsController()
                .getFactory(FlutterCocosPlugin.VIEW_TYPE).create(dart.activity, 7, options);
        assertTrue(view.getView() instanceof CocosView);
        assertTrue(view.getView().getKeepScreenOn());

        Dart.Reply log = dart.call("flutter_cocos_plugin7", "cocos#log", null);
        assertEquals(Dart.Reply.Kind.SUCCESS, log.kind);
        assertNull(log.value());

        // The game's script calls the native side, which hands the message to JsbBridge.
        Method callByScript = JsbBridge.class.getDeclaredMethod("callByScript", String.class, String.class);
        callByScript.setAccessible(true);
        // The first argument arrives in Dart as channelId, and the JSON's params object as data.
        callByScript.invoke(null, "SHARE", "{\"params\":{\"title\":\"my score\"}}");

        assertTrue(dart.pumpUntil(() -> !dart.calls(FlutterCocosPlugin.CHANNEL_NAME).isEmpty()));
        MethodCall call = dart.calls(FlutterCocosPlugin.CHANNEL_NAME).get(0);
        assertEquals("receivedCocosMessage", call.method);
        Map<?, ?> message = (Map<?, ?>) call.arguments;
        assertEquals("SHARE", message.get("channelId"));
        assertEquals("my score", ((Map<?, ?>) message.get("data")).get("title"));

        // The game's log lines go to the app's log, once Dart opened it.
        File logDir = Files.createTempDirectory("cocos_log").toFile();
        Map<String, Object> logArgs = new HashMap<>();
        logArgs.put("logPath", logDir.getAbsolutePath());
        logArgs.put("cachePath", Files.createTempDirectory("cocos_log_cache").toString());
        // The log has to be opened first; a game log line sent before this has nowhere to go.
        assertEquals(true, dart.call("inke_log", "init", logArgs).value());
        callByScript.invoke(null, "LOG_I", "{\"params\":{\"msg\":\"level 2 reached\"}}");
        StringBuilder text = new StringBuilder();
        for (File file : logDir.listFiles()) {
            text.append(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        }
        // A game log line is written as "#CocosGame# [" plus its msg plus "]".
        assertTrue(text.toString(), text.toString().contains("#CocosGame# [level 2 reached]"));

        view.dispose();
    }

    @Test
    public void aNewGameViewKeepsTheGameWhenTheOldOneIsDisposed() {
        Dart dart = Dart.startApp();
        Map<String, Object> options = new HashMap<>();
        options.put("gameId", 3);
        // Two views of the same game, ids 7 and 8; disposing the older one must not hide the
        // surface of the one on screen.
        PlatformView old = dart.activity.getFlutterEngine().getPlatformViewsController()
                .getFactory(FlutterCocosPlugin.VIEW_TYPE).create(dart.activity, 7, options);
        PlatformView shown = dart.activity.getFlutterEngine().getPlatformViewsController()
                .getFactory(FlutterCocosPlugin.VIEW_TYPE).create(dart.activity, 8, options);

        old.dispose();

        assertEquals(View.VISIBLE, ((CocosView) shown.getView()).getSurfaceView().getVisibility());
        shown.dispose();
    }
}
