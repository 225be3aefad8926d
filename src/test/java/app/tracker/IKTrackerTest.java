package app.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static dart.Dart.args;

import app.storage.chunk.StorageChunk;
import app.storage.chunk.TrackerDataStorage;

import backend.Backend;
import backend.TrackerInbox;

import dart.Dart;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import tech.fenmeria.tracker.model.TrackerPriority;

/**
 * The rules the tracker rests on, driven through the inke_data_analytics channel: a store per
 * priority, batched and real-time sending, deletion after a good upload and keeping after a failed
 * one. The stores are MMKV files, as on a device with free space. The start inits the tracker
 * (ReportBootstrap), which uploads to ServiceInfo's CLIENT_LOG_UPLOAD on the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class IKTrackerTest {
    private static final String CHANNEL = "inke_data_analytics";

    private static Backend backend;
    private Dart dart;

    @BeforeClass
    public static void startBackend() throws IOException {
        backend = Backend.shared();
        // Free space (Robolectric reports none) when the start creates the stores: MMKV files.
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
    }

    @Before
    public void startApp() {
        // The backend is shared by the whole class, so failures and received events from an
        // earlier test are cleared first.
        backend.clearFailures();
        backend.tracker.clear();
        dart = Dart.startApp();
        // Each test starts with sending on; a test that needs it off inits again with false.
        assertEquals(true, dart.call(CHANNEL, "init", uploadArgs(true)).value());
    }

    private static Map<String, Object> uploadArgs(boolean needUpload) {
        return args("uploadUrl", backend.baseUrl() + TrackerInbox.PATH, "needUpload", needUpload);
    }

    private void trackWith(String eid, int priority, boolean isRealTime) {
        assertEquals(true, dart.call(CHANNEL, "trackWith", args("eid", eid, "etype", "basic",
                "einfo", args("n", 1), "priority", priority, "isRealTime", isRealTime)).value());
    }

    /**
     * The events of this eid that the store of this priority holds, waiting for their upload (the
     * app's own events, its heartbeat, pings and HTTP metrics, share the normal store).
     */
    private static long stored(TrackerPriority priority, String eid) {
        TrackerDataStorage storage = IKTracker.getInstance().getStorage().getStorage(priority);
        long n = 0;
        // A priority's events can sit in either chunk, so both are counted.
        for (StorageChunk chunk : List.of(storage.getActiveStore(), storage.getActiveNormalStore())) {
            for (String line : chunk.values()) {
                // The quotes around the eid keep it from matching a longer eid that starts with
                // it.
                if (line.contains("\"md_eid\":\"" + eid + "\"")) {
                    n++;
                }
            }
        }
        return n;
    }

    /** The uploads of the important store the backend has had. */
    private static long importantUploads() {
        return backend.requests().stream()
                .filter(r -> r.contains(TrackerInbox.PATH + "?") && r.contains("md_priority=2")).count();
    }

    private static List<TrackerInbox.Event> arrived(String eid) {
        return backend.tracker.events(eid);
    }

    @Test
    public void eachPriorityWaitsInItsOwnStoreWhileSendingIsOff() {
        assertEquals(true, dart.call(CHANNEL, "init", uploadArgs(false)).value());
        // With sending off, even a real-time event stays in its store.
        trackWith("core_event", 1, true);
        trackWith("important_event", 2, false);
        trackWith("normal_event", 3, false);
        assertTrue(dart.pumpUntil(() -> stored(TrackerPriority.Core, "core_event") == 1
                && stored(TrackerPriority.Important, "important_event") == 1
                && stored(TrackerPriority.Normal, "normal_event") == 1));
        // Half a second with nothing received shows no upload runs while sending is off.
        dart.pump(500);
        assertTrue(arrived("core_event").isEmpty() && arrived("important_event").isEmpty()
                && arrived("normal_event").isEmpty());

        // Switching sending on flushes every store at once.
        assertEquals(true, dart.call(CHANNEL, "init", uploadArgs(true)).value());
        assertTrue(dart.pumpUntil(() -> arrived("core_event").size() == 1
                && arrived("important_event").size() == 1 && arrived("normal_event").size() == 1));
        // The priority arrives as a string, "1" to "3", matching the int given to trackWith.
        assertEquals("1", arrived("core_event").get(0).priority);
        assertEquals("2", arrived("important_event").get(0).priority);
        assertEquals("3", arrived("normal_event").get(0).priority);
        assertTrue(dart.pumpUntil(() -> stored(TrackerPriority.Core, "core_event") == 0
                && stored(TrackerPriority.Important, "important_event") == 0
                && stored(TrackerPriority.Normal, "normal_event") == 0));
    }

    @Test
    public void batchedEventsGoTogetherAtTheBatchSizeWhileRealTimeOnesGoAtOnce() {
        // Nine is one short of the batch size of ten; the real-time event is sent alone and
        // doesn't take them along.
        for (int i = 0; i < 9; i++) {
            trackWith("batched", 2, false);
        }
        trackWith("at_once", 2, true);
        assertTrue(dart.pumpUntil(() -> arrived("at_once").size() == 1));
        assertTrue(dart.pumpUntil(() -> stored(TrackerPriority.Important, "batched") == 9));
        assertTrue(arrived("batched").isEmpty());

        // The tenth event fills the batch and all ten go in one upload.
        trackWith("batched", 2, false);
        assertTrue(dart.pumpUntil(() -> arrived("batched").size() == 10));
        List<TrackerInbox.Event> batch = arrived("batched");
        for (TrackerInbox.Event event : batch) {
            // One upload: the same common parameters, down to the sequence number.
            assertEquals(batch.get(0).params, event.params);
        }
        assertTrue(dart.pumpUntil(() -> stored(TrackerPriority.Important, "batched") == 0));
    }

    @Test
    public void aFailedUploadIsKeptForTheNextFlushAndAGoodOneDeleted() {
        // Baseline for the shared request log, which keeps earlier tests' uploads.
        long uploads = importantUploads();
        // The real-time upload fails, then the flush of the store fails too.
        backend.fail(TrackerInbox.PATH, 500, 0);
        trackWith("kept", 2, true);
        assertTrue(dart.pumpUntil(() -> stored(TrackerPriority.Important, "kept") == 1));
        assertEquals(true, dart.call(CHANNEL, "init", uploadArgs(true)).value());
        // Two uploads are the real-time try and the flush that init starts.
        assertTrue(dart.pumpUntil(() -> importantUploads() == uploads + 2));
        assertTrue(dart.pumpUntil(() -> stored(TrackerPriority.Important, "kept") == 1));
        assertTrue(arrived("kept").isEmpty());

        // Switching sending on flushes the stores again: now the server takes the event.
        backend.clearFailures();
        assertEquals(true, dart.call(CHANNEL, "init", uploadArgs(true)).value());
        assertTrue(dart.pumpUntil(() -> arrived("kept").size() == 1));
        assertEquals("2", arrived("kept").get(0).priority);
        assertTrue(dart.pumpUntil(() -> stored(TrackerPriority.Important, "kept") == 0));
    }
}
