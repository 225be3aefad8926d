package uploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static dart.Dart.args;

import app.comm.CommSdk;

import backend.Backend;
import backend.Uploads;

import conn.codec.ConnPacket;

import dart.Dart;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

/**
 * inke_push_with_uploader connect: a client_log command that comes over the long connection makes
 * the log uploader ask the server, which now wants the logs: they are uploaded and their URL
 * reported.
 */
@RunWith(RobolectricTestRunner.class)
public class PushUploaderPluginTest {

    @Test
    public void connectHandsTheServersClientLogCommandToTheLogUploader() throws Exception {
        Backend backend = Backend.shared();
        // Logs are not wanted at first, so the status query at init uploads nothing.
        backend.uploads.setLogsWanted(false);
        File logDir = Files.createTempDirectory("app-log").toFile();
        Dart dart = Dart.startApp();
        assertEquals(true, dart.call("inke_network", "init", null).value());
        assertEquals(true, dart.call("inke_log", "init", args("logPath", logDir.getPath())).value());
        // Puts at least one line in the log directory, so a later upload has something to send.
        assertEquals(true, dart.call("inke_log", "i", "a line for the server").value());
        assertEquals(true, dart.call("luban_launcher", "init", args("channels", List.of(args("groupId", "im",
                "groupName", "Messages", "channelId", "im_chat", "channelName", "Chat", "importance", 3)))).value());
        // Its status query at init: the server does not want the logs yet.
        assertEquals(true, dart.call("inke_log_uploader", "init", args("bizName", "meetfun",
                "tokenUrl", backend.baseUrl() + Uploads.TOKEN_PATH,
                "queryStatusUrl", backend.baseUrl() + Uploads.STATUS_PATH,
                "updateResultUrl", backend.baseUrl() + Uploads.RESULT_PATH)).value());
        // Waits for the init query first. Otherwise it could be counted among the queries the push
        // causes.
        assertTrue(dart.pumpUntil(() -> backend.requests().stream().anyMatch(r -> r.startsWith("POST " + Uploads.STATUS_PATH))));

        assertEquals("success", dart.call("inke_push_with_uploader", "connect", null).value());
        // Turned on only after connect, so only the queries that follow the push find logs wanted.
        backend.uploads.setLogsWanted(true);
        // A bus message as the link hands it to the app.
        ConnPacket push = new ConnPacket();
        push.setBodyJson(new JSONObject().put("bus_buf", new JSONObject().put("cmd", "client_log")));
        // Counted just before the event is delivered, so the +2 below counts only queries caused
        // by this push.
        long queried = statusQueries(backend);
        CommSdk.getInstance().manager.listenerRegistry.onEvent(push);

        // Two listeners hand the command on: connect's DiagnosisHandler and the message bridge
        // (yimi.message.flutter.bridge), each to the same log uploader.
        assertTrue(dart.pumpUntil(() -> statusQueries(backend) == queried + 2));
        assertTrue(dart.pumpUntil(() -> !backend.uploads.logResults().isEmpty()));
        // The uploaded result carries the bizName given at init.
        assertEquals("meetfun", backend.uploads.logResults().get(0).appName);
    }

    private static long statusQueries(Backend backend) {
        return backend.requests().stream().filter(r -> r.startsWith("POST " + Uploads.STATUS_PATH)).count();
    }
}
