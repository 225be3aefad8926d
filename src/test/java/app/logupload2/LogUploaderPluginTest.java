/*
 * Tests the inke_log_uploader channel end to end on Robolectric. Before each test the app is
 * started and network, logging and the uploader are initialised against the shared Backend, and
 * the event channel is listened to. After each test the filter and shake detection are reset.
 * Helpers turn received event messages into short strings such as "result 100 <url>", and they
 * fetch an uploaded zip by its URL's last path segment. Tests assert on event order, zip contents,
 * and the backend's records of results and files.
 */
package app.logupload2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static dart.Dart.args;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import backend.Backend;
import backend.Uploads;

import dart.Dart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The inke_log_uploader channel: uploads that Dart or a shake starts, their events on
 * inke_log_uploader_url, and what they rest on. LogUploadManager and IKLog keep their first init
 * for the process, so every test here inits them alike, against the shared backend.
 */
@RunWith(RobolectricTestRunner.class)
public class LogUploaderPluginTest {
    private static final String CHANNEL = "inke_log_uploader";
    private static final String EVENTS = "inke_log_uploader_url";
    /**
     * Static and created once, because the log init keeps its first path for the process; every
     * test must pass the same directory.
     */
    private static final File LOG_DIR = tempDir("app-log");

    private Backend backend;
    private Dart dart;

    /**
     * Wraps the checked IOException so the method can serve a static field initializer.
     */
    private static File tempDir(String prefix) {
        try {
            return Files.createTempDirectory(prefix).toFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void startAndInit() throws Exception {
        backend = Backend.shared();
        dart = Dart.startApp();
        assertEquals(true, dart.call("inke_network", "init", null).value());
        assertEquals(true, dart.call("inke_log", "init", args("logPath", LOG_DIR.getPath(), "namePrefix", "app")).value());
        assertEquals(true, dart.call(CHANNEL, "init", args("bizName", "meetfun",
                "tokenUrl", backend.baseUrl() + Uploads.TOKEN_PATH,
                "queryStatusUrl", backend.baseUrl() + Uploads.STATUS_PATH,
                "updateResultUrl", backend.baseUrl() + Uploads.RESULT_PATH)).value());
        // A successful listen answers with a null value.
        assertEquals(null, dart.listen(EVENTS, null).value());
    }

    @After
    public void clear() {
        // Runs after every test because the uploader keeps its state for the process: a filter or
        // shake listener left over would reach the next test.
        dart.call(CHANNEL, "setFilter", "");
        dart.call(CHANNEL, "unRegisterShake", null);
    }

    /** A folder for addPath with these files, each holding its own name. */
    private File folderWith(String... names) throws IOException {
        // Each file holds its own name as text, so a zip entry can be checked by comparing its key
        // with its value.
        File dir = Files.createTempDirectory("extra").toFile();
        for (String name : names) {
            Files.write(new File(dir, name).toPath(), name.getBytes(StandardCharsets.UTF_8));
        }
        return dir;
    }

    /** The events so far: each as "start 0", "progress 40", "result 100 <url>" or "error 1004: ...". */
    private List<String> events() {
        List<String> events = new ArrayList<>();
        // Scans under the list's own lock so the copy does not race with messages being appended.
        synchronized (dart.received) {
            for (Dart.Message m : dart.received) {
                // Skips method replies and events on any other channel.
                if (!m.isEvent || !m.channel.equals(EVENTS)) {
                    continue;
                }
                // A message that carries a note, such as an error, is taken as written; otherwise
                // the event map is formatted.
                if (m.note != null) {
                    events.add(m.note);
                } else {
                    Map<?, ?> e = (Map<?, ?>) m.value;
                    String url = (String) e.get("url");
                    events.add(e.get("event") + " " + e.get("progress") + (url.isEmpty() ? "" : " " + url));
                }
            }
        }
        return events;
    }

    private String lastEvent() {
        List<String> events = events();
        // Falls back to an empty string when there are no events, so ended() is false before
        // anything arrives.
        return events.isEmpty() ? "" : events.get(events.size() - 1);
    }

    private boolean ended() {
        // An upload has ended once its last event is a result or an error. lastEvent is called
        // twice, and each call rebuilds the list.
        return lastEvent().startsWith("result ") || lastEvent().startsWith("error ");
    }

    /** The uploaded zip's entry names (their numbers dropped) and texts. */
    private static Map<String, String> zipOf(String effectUrl) throws IOException {
        Map<String, String> entries = new HashMap<>();
        // The backend's file key is the text after the last '/', e.g. ".../files/k1.zip" gives
        // "k1.zip".
        Uploads.StoredFile file = Backend.shared().uploads.file(effectUrl.substring(effectUrl.lastIndexOf('/') + 1));
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(file.bytes))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                // Drops the leading number and underscore, e.g. "2_crash.txt" becomes "crash.txt",
                // so assertions need not know how entries are numbered.
                entries.put(e.getName().replaceFirst("^\\d+_", ""), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }

    @Test
    public void uploadSendsStartProgressAndTheUrlThenConfirmReportsIt() throws Exception {
        assertEquals(true, dart.call("inke_log", "i", "asked from Dart").value());
        // The folder added here is zipped along with the log files.
        assertEquals(true, dart.call(CHANNEL, "addPath", folderWith("crash.txt").getPath()).value());

        assertEquals(true, dart.call(CHANNEL, "upload", null).value());
        // The events come in asynchronously, so the test pumps until the last one is a result or
        // an error.
        assertTrue(dart.pumpUntil(this::ended));
        List<String> events = events();
        assertEquals("start 0", events.get(0));
        assertTrue(events.toString(), events.contains("progress 100"));
        // The URL is the third space-separated token, which assumes the URL itself has no spaces.
        String[] result = lastEvent().split(" ");
        assertEquals("result", result[0]);
        assertEquals("100", result[1]);
        String url = result[2];
        Map<String, String> zip = zipOf(url);
        assertEquals("crash.txt", zip.get("crash.txt"));
        assertTrue(zip.toString(), zip.entrySet().stream().anyMatch(
                e -> e.getKey().matches("app_\\d{8}\\.xlog") && e.getValue().contains("asked from Dart")));

        // The backend is shared, so earlier uploads may already have results; only the one added
        // after this count belongs to the confirm.
        int reported = backend.uploads.logResults().size();
        assertEquals(true, dart.call(CHANNEL, "confirmFetchResult", args("effectUrl", url)).value());
        assertTrue(dart.pumpUntil(() -> backend.uploads.logResults().size() == reported + 1));
        // The confirm's result sits at the old size as its index.
        Uploads.LogResult confirmed = backend.uploads.logResults().get(reported);
        assertEquals(url, confirmed.url);
        assertEquals("meetfun", confirmed.appName);
    }

    @Test
    public void aShakeStartsTheSameUploadAndShakingWorksAgainAfterIt() throws Exception {
        // Installs an accelerometer in the shadow sensor manager so registerShake has a sensor to
        // listen to.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadow = shadowOf(sensors);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadow.addSensor(accelerometer);
        assertEquals(true, dart.call(CHANNEL, "addPath", folderWith("shaken.txt").getPath()).value());

        assertEquals(true, dart.call(CHANNEL, "registerShake", null).value());
        // registerShake attaches exactly one listener.
        assertEquals(1, shadow.getListeners().size());
        // Lying still (gravity only) is no shake; 0.3 s of strong movement is.
        long t = 1_000_000_000L;
        // Eight readings 50 ms apart (50,000,000 ns), starting at t = 1 s, each with gravity alone
        // on z.
        for (int i = 0; i < 8; i++, t += 50_000_000L) {
            shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setTimestamp(t).setValues(new float[]{0f, 0f, 9.8f}).build());
        }
        // Gravity alone must not start an upload, so no event arrives.
        assertTrue(events().isEmpty());
        // Eight more readings from 1.4 s to 1.75 s, with magnitude √(18²+6²+9.8²) ≈ 21.4 m/s²,
        // about twice gravity.
        for (int i = 0; i < 8; i++, t += 50_000_000L) {
            shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setTimestamp(t).setValues(new float[]{18f, 6f, 9.8f}).build());
        }
        // Detection pauses while the upload runs.
        assertTrue(shadow.getListeners().isEmpty());
        assertTrue(dart.pumpUntil(this::ended));
        assertEquals("start 0", events().get(0));
        String url = lastEvent().split(" ")[2];
        assertEquals("shaken.txt", zipOf(url).get("shaken.txt"));
        // The listener is registered again once the upload has ended.
        assertEquals(1, shadow.getListeners().size());

        assertEquals(true, dart.call(CHANNEL, "unRegisterShake", null).value());
        assertTrue(shadow.getListeners().isEmpty());
    }

    @Test
    public void filesThatTheFilterMatchesStayOut() throws Exception {
        File dir = folderWith("keep.txt", "skip.tmp");
        assertEquals(true, dart.call(CHANNEL, "addPath", dir.getPath()).value());
        // The pattern is the regex .*\.tmp, so names ending in ".tmp" match and are left out.
        assertEquals(true, dart.call(CHANNEL, "setFilter", ".*\\.tmp").value());

        assertEquals(true, dart.call(CHANNEL, "upload", null).value());
        assertTrue(dart.pumpUntil(this::ended));
        Map<String, String> zip = zipOf(lastEvent().split(" ")[2]);
        assertTrue(zip.containsKey("keep.txt"));
        assertFalse(zip.containsKey("skip.tmp"));
    }

    @Test
    public void aRefusedTokenOrAFailedPutEndsInAnErrorEvent() throws Exception {
        assertEquals(true, dart.call(CHANNEL, "addPath", folderWith("refused.txt").getPath()).value());
        // The token request is answered with 403, and the upload is expected to end with error
        // 1004.
        backend.fail(Uploads.TOKEN_PATH, 403, 1);
        assertEquals(true, dart.call(CHANNEL, "upload", null).value());
        assertTrue(dart.pumpUntil(this::ended));
        assertEquals("error 1004: Get Token Failed", lastEvent());

        // Counts the stored files first, so the record added by the failing PUT can be found by
        // index.
        int files = backend.uploads.files().size();
        backend.fail(Uploads.PUT_PREFIX, 500, 1);
        assertEquals(true, dart.call(CHANNEL, "upload", null).value());
        // Events pile up across both uploads, and the first one's error is still the last event at
        // the start. Waiting for more than two events keeps ended() from passing before the second
        // upload has begun.
        assertTrue(dart.pumpUntil(() -> events().size() > 2 && ended()));
        assertEquals("error 1005: Upload Error", lastEvent());
        assertEquals(files + 1, backend.uploads.files().size());
        // The failed PUT still leaves a file record, but one that was never stored.
        assertFalse(backend.uploads.files().get(files).stored());
    }
}
