/*
 * Exercises the MessageBridgePlugin that the app start registers on its Flutter engine. It covers
 * messages pushed into the plugin's callback, a client_log command, and bus messages arriving over
 * the long connection. registeredBridge fetches the plugin from the engine. Each test then watches
 * the calls recorded on the yimi.message.flutter.bridge channel and, where needed, the requests
 * and uploads that Backend.shared records.
 */
package app.flutter.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static dart.Dart.args;

import backend.Backend;
import backend.Uploads;

import com.google.gson.JsonParser;

import dart.Dart;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

/**
 * yimi.message.flutter.bridge, registered at the start by FlutterPluginManager: the messages handed
 * to its callback go to Dart as JSON strings, those of a live room stay native, and a client_log
 * command goes to the log uploader instead, which asks the server and uploads the logs it wants.
 * The long connection's bus messages come to it, and to yimi.room.link.bridge, while the engine is
 * attached.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageBridgePluginTest {
    private static final String CHANNEL = "yimi.message.flutter.bridge";

    /** The bridge that the start registered on this app's engine. */
    private static MessageBridgePlugin registeredBridge(Dart dart) {
        // Looks the plugin up by class in the engine's registry; if it is absent, the instanceof
        // check fails with the message below.
        FlutterPlugin plugin = dart.activity.getFlutterEngine().getPlugins().get(MessageBridgePlugin.class);
        assertTrue("the start registered no MessageBridgePlugin", plugin instanceof MessageBridgePlugin);
        return (MessageBridgePlugin) plugin;
    }

    @Test
    public void aMessageReachesDartAsJsonAndALiveRoomsStaysNative() throws Exception {
        Dart dart = Dart.startApp();
        MessageBridgePlugin bridge = registeredBridge(dart);

        // This message carries a liveid; the assertions below expect it never to reach Dart.
        bridge.callback.call("room", new JSONObject().put("cmd", "gift").put("liveid", "L-1"));
        bridge.callback.call("notice", new JSONObject().put("cmd", "notice").put("text", "hi"));

        assertTrue(dart.pumpUntil(() -> !dart.calls(CHANNEL).isEmpty()));
        // After the first call arrives, 200 more ms of pumping gives a late second call time to
        // show up before the count of 1 is checked.
        dart.pump(200);
        List<MethodCall> calls = dart.calls(CHANNEL);
        assertEquals(1, calls.size());
        assertEquals("receivedMessage", calls.get(0).method);
        // The argument is a JSON string, not a map; parsing it checks that the fields came through
        // intact.
        JSONObject sent = new JSONObject((String) calls.get(0).arguments);
        assertEquals("notice", sent.getString("cmd"));
        assertEquals("hi", sent.getString("text"));
    }

    @Test
    public void aClientLogCommandMakesTheLogUploaderAskTheServerAndUpload() throws Exception {
        Backend backend = Backend.shared();
        // No logs wanted at first, so the uploader's start-up status query uploads nothing and the
        // count taken below is a clean baseline.
        backend.uploads.setLogsWanted(false);
        File logDir = Files.createTempDirectory("app-log").toFile();
        Dart dart = Dart.startApp();
        assertEquals(true, dart.call("inke_network", "init", null).value());
        assertEquals(true, dart.call("inke_log", "init", args("logPath", logDir.getPath())).value());
        assertEquals(true, dart.call("inke_log", "i", "a line for the server").value());
        assertEquals(true, dart.call("inke_log_uploader", "init", args("bizName", "meetfun",
                "tokenUrl", backend.baseUrl() + Uploads.TOKEN_PATH,
                "queryStatusUrl", backend.baseUrl() + Uploads.STATUS_PATH,
                "updateResultUrl", backend.baseUrl() + Uploads.RESULT_PATH)).value());
        // Waits for the uploader's first status POST, so the baseline includes whatever it did at
        // init.
        assertTrue(dart.pumpUntil(() -> backend.requests().stream().anyMatch(r -> r.startsWith("POST " + Uploads.STATUS_PATH))));
        int results = backend.uploads.logResults().size();

        // Only from here on does the server want logs, so the one extra result must come from the
        // client_log command.
        backend.uploads.setLogsWanted(true);
        registeredBridge(dart).callback.call("diagnosis", new JSONObject().put("cmd", "client_log"));

        assertTrue(dart.pumpUntil(() -> backend.uploads.logResults().size() == results + 1));
        assertEquals("meetfun", backend.uploads.logResults().get(results).appName);
        // client_log goes to the uploader instead of Dart: the channel has no calls.
        assertTrue(dart.calls(CHANNEL).isEmpty());
    }

    /** With the stand-in gateway's key stored, what is published to a subscribed id. */
    @Test
    public void theLongConnectionsMessagesReachTheMessageAndRoomBridges() throws Exception {
        Backend backend = Backend.shared();
        Dart dart = Dart.startApp();
        // The key from the rsa_public_key.pem asset is stored before luban_comm starts, so the
        // connection opened below has it.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("rsa_public_key.pem")) {
            Dart.storeGatewayKey(in);
        }
        assertEquals(true, dart.call("luban_comm", "init", null).value());
        // start and subscribe answer with JSON strings; errcode 0 means success.
        assertEquals(0, new JSONObject((String) dart.call("luban_comm", "start", args("uid", "7101")).value()).getInt("errcode"));
        assertEquals(0, new JSONObject((String) dart.call("luban_comm", "subscribe", args("subscribeId", "room-5")).value()).getInt("errcode"));

        // The backend reports one delivery for room-5, the id subscribed above.
        assertEquals(1, backend.gateway.publish("room-5", JsonParser.parseString("{\"cmd\":\"notice\",\"text\":\"hi\"}")));
        assertTrue(dart.pumpUntil(() -> dart.calls(CHANNEL).stream().anyMatch(c -> "receivedMessage".equals(c.method)
                && ((String) c.arguments).contains("\"hi\""))));
        // The same message must also reach the room link bridge as onMessage.
        assertTrue(dart.pumpUntil(() -> dart.calls("yimi.room.link.bridge").stream().anyMatch(c -> "onMessage".equals(c.method)
                && ((String) c.arguments).contains("\"hi\""))));
        // Stopping the connection keeps it from outliving the test.
        dart.call("luban_comm", "stop", null);
    }
}
