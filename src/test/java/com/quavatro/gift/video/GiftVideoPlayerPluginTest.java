/*
 * Exercises the gift video channel against a local MockWebServer: init answers a texture id, and
 * play fetches the URL's body into a file under the app's files folder "3DGift", named by the
 * URL's last segment, then reports onFirstFrame and onPlayEndFrame with that id. Robolectric's
 * ShadowMediaPlayer needs media info registered for a path before it will play it, so the success
 * case registers the download's exact path first and the broken case leaves its path unregistered.
 */
package com.quavatro.gift.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static dart.Dart.args;

import dart.Dart;

import io.flutter.plugin.common.MethodCall;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class GiftVideoPlayerPluginTest {
    private static final String CHANNEL = "gift.video.player";

    private MockWebServer server;
    private Dart dart;
    private final byte[] video = new byte[30_000];

    @Before
    public void startAppAndServer() throws Exception {
        // Seed 3 gives the same 30 000 bytes on every run, so the byte-for-byte file check is
        // repeatable.
        new Random(3).nextBytes(video);
        server = new MockWebServer();
        // Port 0 lets the system pick a free loopback port, and server.url builds each URL against
        // it.
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        dart = Dart.startApp();
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    private File giftFile(String name) {
        return new File(new File(RuntimeEnvironment.getApplication().getFilesDir(), "3DGift"), name);
    }

    /** The texture id, as Dart sends it back (a small int). */
    private int init() {
        Map<String, Object> reply = dart.call(CHANNEL, "init", null).value();
        // Reading through Number accepts the id whether it arrives as an Integer or a Long.
        return ((Number) reply.get("id")).intValue();
    }

    private static int idOf(MethodCall call) {
        return ((Number) ((Map<?, ?>) call.arguments).get("id")).intValue();
    }

    private List<MethodCall> waitForCalls(int count) {
        // Callbacks accumulate over the whole test, so the list returned starts with the first
        // callback of the test, not the first after the latest play.
        dart.pumpUntil(() -> dart.calls(CHANNEL).size() >= count);
        return dart.calls(CHANNEL);
    }

    @Test
    public void playDownloadsTheGiftAndTellsDartItsFirstFrameAndEnd() throws Exception {
        File file = giftFile("rose.mp4");
        // MediaInfo(300, 0) gives the file a 300 ms duration and no preparation delay; the path
        // must equal the one the plugin writes to, or the shadow player will not know it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(300, 0));
        server.enqueue(new MockResponse().setBody(new Buffer().write(video)));
        int id = init();

        assertEquals("", dart.call(CHANNEL, "play", args("id", id, "url",
                server.url("/gift/rose.mp4").toString())).value());

        List<MethodCall> calls = waitForCalls(2);
        assertEquals("onFirstFrame", calls.get(0).method);
        assertEquals(id, idOf(calls.get(0)));
        assertEquals("onPlayEndFrame", calls.get(1).method);
        assertEquals(id, idOf(calls.get(1)));
        assertArrayEquals(video, Files.readAllBytes(file.toPath()));
        assertEquals("/gift/rose.mp4", server.takeRequest().getPath());
    }

    @Test
    public void aGiftThatDoesNotDownloadOrDecodeEndsAtOnceAndLeavesNoFile() {
        server.enqueue(new MockResponse().setResponseCode(404));
        int id = init();
        dart.call(CHANNEL, "play", args("id", id, "url", server.url("/gift/gone.mp4").toString()));
        // A 404 still ends playback at once, and neither the file nor its .part companion is left
        // behind.
        assertEquals("onPlayEndFrame", waitForCalls(1).get(0).method);
        assertFalse(giftFile("gone.mp4").exists());
        assertFalse(giftFile("gone.mp4.part").exists());

        server.enqueue(new MockResponse().setBody(new Buffer().write(video)));
        int other = init();
        dart.call(CHANNEL, "play", args("id", other, "url", server.url("/gift/broken.mp4").toString()));
        // The list still holds the 404's callback, so the second play's end is at index 1. Its
        // download succeeds and the file stays, but with no media info registered it cannot be
        // decoded.
        List<MethodCall> calls = waitForCalls(2);
        assertEquals("onPlayEndFrame", calls.get(1).method);
        assertEquals(other, idOf(calls.get(1)));
        assertTrue(giftFile("broken.mp4").exists());
    }
}
