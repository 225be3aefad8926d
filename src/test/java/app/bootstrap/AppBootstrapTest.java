package app.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.meta.ChannelProvider;
import app.tracker.IKTracker;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dart.Dart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tech.fenmeria.tracker.model.TrackerPriority;

@RunWith(RobolectricTestRunner.class)
public class AppBootstrapTest {

    /** The events the normal store holds, as their stored JSON lines. */
    private static List<JsonObject> stored() {
        List<JsonObject> lines = new ArrayList<>();
        // Read straight from the tracker's normal-priority store; the order of values() is not
        // relied on.
        for (String line : IKTracker.getInstance().getStorage().getStorage(TrackerPriority.Normal)
                .getActiveNormalStore().values()) {
            lines.add(JsonParser.parseString(line).getAsJsonObject());
        }
        return lines;
    }

    /**
     * Keeps the lines whose md_eid is exactly eid, so eid must include the channel prefix.
     */
    private static List<JsonObject> stored(String eid) {
        List<JsonObject> lines = new ArrayList<>();
        for (JsonObject line : stored()) {
            if (line.get("md_eid").getAsString().equals(eid)) {
                lines.add(line);
            }
        }
        return lines;
    }

    @Test
    public void appEventsFollowTheAppToTheBackgroundAndBackAndWaitForConsent() {
        // The start (Launcher.initBeforeAppCreated) inits the tracker and starts the app events.
        Dart dart = Dart.startApp();
        Application app = RuntimeEnvironment.getApplication();
        // Event ids are the channel's eidPrefix and an underscore before the name, e.g. prefix +
        // "app_start".
        String prefix = ChannelProvider.getInstance(app).eidPrefix + "_";

        // The app comes to the foreground: app_start and a heartbeat, beside the heartbeat its
        // start sends at once; sending is off until consent, so they wait in their store.
        assertTrue(dart.pumpUntil(() -> stored(prefix + "app_start").size() == 1
                && stored(prefix + "app_heartbeat").size() == 2));

        // Going to the background stores app_end and one more heartbeat, three in all.
        dart.controller.pause().stop();
        assertTrue(dart.pumpUntil(() -> stored(prefix + "app_end").size() == 1
                && stored(prefix + "app_heartbeat").size() == 3));
        // Back in the foreground: a second app_start and a fourth heartbeat.
        dart.controller.restart().resume();
        assertTrue(dart.pumpUntil(() -> stored(prefix + "app_start").size() == 2
                && stored(prefix + "app_heartbeat").size() == 4));

        // The first start of the install, then a return from the background.
        List<String> firstStart = new ArrayList<>();
        for (JsonObject start : stored(prefix + "app_start")) {
            // Both starts are marked automatic.
            assertTrue(start.getAsJsonObject("md_einfo").get("is_auto").getAsBoolean());
            firstStart.add(start.getAsJsonObject("md_einfo").get("first_start").getAsString());
        }
        // Sorted so the check does not depend on the store's order.
        Collections.sort(firstStart);
        assertEquals(List.of("0", "1"), firstStart);
        // app_end is stored with etype "batch".
        assertEquals("batch", stored(prefix + "app_end").get(0).get("md_etype").getAsString());
    }
}
