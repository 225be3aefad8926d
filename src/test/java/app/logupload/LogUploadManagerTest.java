/*
 * Checks that a log upload the backend asks for runs once the log uploader is initialised. The
 * test marks logs as wanted on the shared Backend and starts the app. It inits network, analytics,
 * logging and the uploader against the backend's paths, then pumps until one log result is
 * recorded. It then checks that result's fields and zip, and the tracker event that follows it.
 * The logged line is written before the uploader's init, so it is already in the file that gets
 * zipped.
 */
package app.logupload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static dart.Dart.args;

import backend.Backend;
import backend.TrackerInbox;
import backend.Uploads;

import dart.Dart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** The log upload that the server asks for, as LogUploadManager runs it after its init. */
@RunWith(RobolectricTestRunner.class)
public class LogUploadManagerTest {
    /** The tracker uploads where the start's ServiceInfo says: to this backend. */
    private Backend backend;

    /** Each entry of a zip with its text. */
    static Map<String, String> unzip(byte[] zip) throws Exception {
        // Reads the entries in stream order. Each entry is decoded whole as UTF-8, and a repeated
        // entry name would overwrite the earlier text in the map.
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // getNextEntry returns null at the end of the archive, which ends the loop;
            // readAllBytes stops at the end of the current entry.
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                entries.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }

    @Test
    public void whenTheServerAsksForTheLogsTheirZipIsUploadedAndItsUrlReported() throws Exception {
        backend = Backend.shared();
        // Set before the app starts, so the uploader finds the request already pending; a later
        // assertion expects the flag to be cleared by the upload.
        backend.uploads.setLogsWanted(true);
        // A new empty directory, so the zip's single entry can only be the log file written in
        // this test.
        File logDir = Files.createTempDirectory("app-log").toFile();
        Dart dart = Dart.startApp();
        assertEquals(true, dart.call("inke_network", "init", null).value());
        assertEquals(true, dart.call("inke_data_analytics", "init",
                args("uploadUrl", backend.baseUrl() + TrackerInbox.PATH)).value());
        assertEquals(true, dart.call("inke_log", "init", args("logPath", logDir.getPath(), "namePrefix", "app")).value());
        assertEquals(true, dart.call("inke_log", "i", "a line for the server").value());

        // In the foreground, init asks the server at the main thread's first idle moment.
        assertEquals(true, dart.call("inke_log_uploader", "init", args("bizName", "meetfun",
                "tokenUrl", backend.baseUrl() + Uploads.TOKEN_PATH,
                "queryStatusUrl", backend.baseUrl() + Uploads.STATUS_PATH,
                "updateResultUrl", backend.baseUrl() + Uploads.RESULT_PATH)).value());
        // pumpUntil runs the app's loop until the condition holds and returns false otherwise, so
        // exactly one result must appear.
        assertTrue(dart.pumpUntil(() -> backend.uploads.logResults().size() == 1));

        Uploads.LogResult result = backend.uploads.logResults().get(0);
        assertEquals("meetfun", result.appName);
        // The URL the client reports must be the effect URL the backend gave the stored file.
        assertEquals(result.file.effectUrl, result.url);
        assertEquals("log", result.file.type);
        assertFalse(backend.uploads.logsWanted());
        Map<String, String> zip = unzip(result.file.bytes);
        assertEquals(1, zip.size());
        String entry = zip.keySet().iterator().next();
        // For example "1_app_" + eight digits + ".xlog"; "app" is the namePrefix passed to the log
        // init.
        assertTrue(entry, entry.matches("1_app_\\d{8}\\.xlog"));
        assertTrue(zip.get(entry).contains("a line for the server"));

        // The tracker hears of it too.
        assertTrue(dart.pumpUntil(() -> backend.tracker.events("app_log_result").size() == 1));
        TrackerInbox.Event event = backend.tracker.events("app_log_result").get(0);
        assertEquals("basic", event.etype);
        // The event's md_einfo map carries only the reported url.
        assertEquals(args("url", result.url), ((Map<?, ?>) event.event).get("md_einfo"));
    }
}
