package app.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.meta.ChannelProvider;
import app.report.ReportBootstrap;
import app.tracker.IKTracker;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dart.Dart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import tech.fenmeria.tracker.model.TrackerPriority;

@RunWith(RobolectricTestRunner.class)
public class AppBootstrapTest {

    /** The events the normal store holds, as their stored JSON lines. */
    private static List<JsonObject> stored() {
        List<JsonObject> lines = new ArrayList<>();
        for (String line : IKTracker.getInstance().getStorage().getStorage(TrackerPriority.Normal)
                .getActiveNormalStore().values()) {
            lines.add(JsonParser.parseString(line).getAsJsonObject());
        }
        return lines;
    }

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
        Dart dart = Dart.startApp();
        Application app = RuntimeEnvironment.getApplication();
        // Launcher.initBeforeAppCreated's two tracker steps (the upload URL that ServiceInfo gives
        // is read only once sending is on).
        ReportBootstrap.init(app);
        AppBootstrap.start(app);
        String prefix = ChannelProvider.getInstance(app).eidPrefix + "_";

        // The heartbeat goes at once; sending is off until consent, so it waits in its store.
        assertTrue(dart.pumpUntil(() -> stored(prefix + "app_heartbeat").size() == 1));

        dart.controller.pause().stop();
        assertTrue(dart.pumpUntil(() -> stored(prefix + "app_end").size() == 1));
        dart.controller.restart().resume();
        assertTrue(dart.pumpUntil(() -> stored(prefix + "app_start").size() == 1));
        assertTrue(dart.pumpUntil(() -> stored(prefix + "app_heartbeat").size() == 3));

        JsonObject start = stored(prefix + "app_start").get(0).getAsJsonObject("md_einfo");
        assertEquals("1", start.get("first_start").getAsString());
        assertTrue(start.get("is_auto").getAsBoolean());
        assertEquals("batch", stored(prefix + "app_end").get(0).get("md_etype").getAsString());
        assertEquals(5, stored().size());
    }
}
