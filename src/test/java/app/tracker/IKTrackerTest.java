package app.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import backend.Backend;
import backend.TrackerInbox;

import dart.Dart;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tech.fenmeria.tracker.model.TrackerPriority;

/**
 * The rules the tracker rests on, driven through the inke_data_analytics channel: a store per
 * priority, batched and real-time sending, deletion after a good upload and keeping after a failed
 * one. The stores are MMKV files, as on a device with free space.
 */
@RunWith(RobolectricTestRunner.class)
public class IKTrackerTest {
    private static final String CHANNEL = "inke_data_analytics";

    /** One for the class: the tracker, a process-wide singleton, keeps the first upload URL. */
    private static Backend backend;
    private Dart dart;

    @BeforeClass
    public static void startBackend() throws IOException {
        backend = Backend.start(0);
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void startApp() {
        backend.clearFailures();
        backend.tracker.clear();
        // Free space on the files dir (Robolectric reports none): the stores are MMKV files.
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), 1 << 20, 1 << 20, 1 << 20);
        dart = Dart.startApp();
        assertEquals(true, dart.call(CHANNEL, "init", uploadArgs(true)).value());
    }

    private static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static Map<String, Object> uploadArgs(boolean needUpload) {
        return args("uploadUrl", backend.baseUrl() + TrackerInbox.PATH, "needUpload", needUpload);
    }

    private void trackWith(String eid, int priority, boolean isRealTime) {
        assertEquals(true, dart.call(CHANNEL, "trackWith", args("eid", eid, "etype", "basic",
                "einfo", args("n", 1), "priority", priority, "isRealTime", isRealTime)).value());
    }

    /** The events the store of this priority holds, waiting for their upload. */
    private static long stored(TrackerPriority priority) {
        return IKTracker.getInstance().getStorage().getStorage(priority).getTotalSize();
    }

    private static List<TrackerInbox.Event> arrived(String eid) {
        return backend.tracker.events(eid);
    }

    @Test
    public void eachPriorityWaitsInItsOwnStoreWhileSendingIsOff() {
        assertEquals(true, dart.call(CHANNEL, "init", uploadArgs(false)).value());
        trackWith("core_event", 1, true);
        trackWith("important_event", 2, false);
        trackWith("normal_event", 3, false);
        assertTrue(dart.pumpUntil(() -> stored(TrackerPriority.Core) == 1
                && stored(TrackerPriority.Important) == 1 && stored(TrackerPriority.Normal) == 1));
        dart.pump(500);
        assertTrue(backend.tracker.events().isEmpty());

        assertEquals(true, dart.call(CHANNEL, "init", uploadArgs(true)).value());
        assertTrue(dart.pumpUntil(() -> backend.tracker.events().size() == 3));
        assertEquals("1", arrived("core_event").get(0).priority);
        assertEquals("2", arrived("important_event").get(0).priority);
        assertEquals("3", arrived("normal_event").get(0).priority);
        assertTrue(dart.pumpUntil(() -> stored(TrackerPriority.Core) == 0
                && stored(TrackerPriority.Important) == 0 && stored(TrackerPriority.Normal) == 0));
    }

    @Test
    public void batchedEventsGoTogetherAtTheBatchSizeWhileRealTimeOnesGoAtOnce() {
        for (int i = 0; i < 9; i++) {
            trackWith("batched", 3, false);
        }
        trackWith("at_once", 3, true);
        assertTrue(dart.pumpUntil(() -> arrived("at_once").size() == 1));
        assertTrue(dart.pumpUntil(() -> stored(TrackerPriority.Normal) == 9));
        assertTrue(arrived("batched").isEmpty());

        trackWith("batched", 3, false);
        assertTrue(dart.pumpUntil(() -> arrived("batched").size() == 10));
        List<TrackerInbox.Event> batch = arrived("batched");
        for (TrackerInbox.Event event : batch) {
            // One upload: the same common parameters, down to the sequence number.
            assertEquals(batch.get(0).params, event.params);
        }
        assertTrue(dart.pumpUntil(() -> stored(TrackerPriority.Normal) == 0));
    }

    @Test
    public void aFailedUploadIsKeptForTheNextFlushAndAGoodOneDeleted() {
        int requests = backend.requests().size();
        // The real-time upload fails, then the first flush of the store fails too.
        backend.fail(TrackerInbox.PATH, 500, 2);
        trackWith("kept", 2, true);
        assertTrue(dart.pumpUntil(() -> stored(TrackerPriority.Important) == 1));
        assertEquals(true, dart.call(CHANNEL, "init", uploadArgs(true)).value());
        assertTrue(dart.pumpUntil(() -> backend.requests().size() == requests + 2));
        assertTrue(dart.pumpUntil(() -> stored(TrackerPriority.Important) == 1));
        assertTrue(arrived("kept").isEmpty());

        // Switching sending on flushes the stores again: now the server takes the event.
        assertEquals(true, dart.call(CHANNEL, "init", uploadArgs(true)).value());
        assertTrue(dart.pumpUntil(() -> arrived("kept").size() == 1));
        assertEquals("2", arrived("kept").get(0).priority);
        assertTrue(dart.pumpUntil(() -> stored(TrackerPriority.Important) == 0));
    }
}
