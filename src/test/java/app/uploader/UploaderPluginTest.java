/*
 * Exercises the inke_uploader channel against a local Backend started on a free port, uploading a
 * 20,000-byte file of seeded random bytes from the app's cache directory. After init with a token
 * URL, an upload asks the token endpoint and then sends the file where the token points.
 * backend.uploads keeps what arrived along with what the token request declared, and the channel
 * answers with the file's URL. Progress reaches Dart on inke_uploader_event. The second test makes
 * each of the two steps fail and reads the error code that each failure returns.
 */
package app.uploader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static dart.Dart.args;

import app.atom.AtomManager;

import backend.Backend;
import backend.Uploads;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dart.Dart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class UploaderPluginTest {
    private static final String CHANNEL = "inke_uploader";
    private static final String EVENTS = "inke_uploader_event";

    private Backend backend;
    private Dart dart;
    private File file;
    private byte[] bytes;

    @Before
    public void startAppAndBackend() throws Exception {
        backend = Backend.start(0);
        dart = Dart.startApp();
        bytes = new byte[20_000];
        // A fixed seed gives the same bytes on each run, and the stored copy must match them byte
        // for byte.
        new Random(8).nextBytes(bytes);
        file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.bin");
        Files.write(file.toPath(), bytes);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * Sends an image upload with opt avatar; the listenerId tags its progress events.
     */
    private Dart.Reply upload(String listenerId) {
        return dart.call(CHANNEL, "upload", args("type", "image", "filePath", file.getPath(),
                "opt", "avatar", "listenerId", listenerId));
    }

    @Test
    public void uploadPutsTheFileWhereTheTokenSaysAndAnswersItsUrl() throws Exception {
        // The cv set here must come back among the token request's parameters.
        assertEquals(true, dart.call("inke_atom", "setCv", "IK9.1.0_Android").value());
        String tokenUrl = backend.baseUrl() + Uploads.TOKEN_PATH + "?biz=chat";
        assertEquals(true, dart.call(CHANNEL, "init", args("tokenUrl", tokenUrl)).value());
        // Listening before the upload, so its progress events are recorded.
        assertEquals(null, dart.listen(EVENTS, null).value());

        Object url = upload("l-1").value();

        List<Uploads.StoredFile> files = backend.uploads.files();
        assertEquals(1, files.size());
        Uploads.StoredFile stored = files.get(0);
        assertEquals(stored.effectUrl, url);
        assertArrayEquals(bytes, stored.bytes);
        assertEquals("image", stored.type);
        assertEquals("avatar", stored.opt);
        // The default task: the app id, then the time of the upload.
        assertTrue(stored.task, stored.task.matches(
                Pattern.quote(AtomManager.getInstance().getDeviceInfo().getIkAppId()) + "/\\d{13}"));
        // The token request declared the file's length and its MD5 in Base64, which the PUT matched.
        assertEquals(bytes.length, stored.declaredLength);
        // The expected value is the MD5 of the whole file, encoded in Base64 with the standard
        // alphabet and padding.
        assertEquals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(bytes)),
                stored.declaredMd5Base64);
        // The token request carried the common parameters after the token URL's own query.
        assertEquals("chat", stored.tokenParams.get("biz"));
        assertEquals("IK9.1.0_Android", stored.tokenParams.get("cv"));
        // The first POST the backend logged is taken as the token request.
        String tokenRequest = backend.requests().stream().filter(r -> r.startsWith("POST ")).findFirst().get();
        // The common parameters follow the URL's own biz=chat, joined by a single '&', and no
        // empty pair leaves a '&&'.
        assertTrue(tokenRequest, tokenRequest.startsWith("POST " + Uploads.TOKEN_PATH + "?biz=chat&"));
        assertFalse(tokenRequest, tokenRequest.contains("&&"));

        // Progress events, as JSON strings, up to the whole file.
        assertTrue(dart.pumpUntil(() -> !dart.events(EVENTS).isEmpty()));
        List<Object> events = dart.events(EVENTS);
        // Only the last event is read; it must report the whole file, progress 1.0.
        JsonObject last = JsonParser.parseString((String) events.get(events.size() - 1)).getAsJsonObject();
        assertEquals("progressCallback", last.get("eventName").getAsString());
        assertEquals("l-1", last.get("listenerId").getAsString());
        assertEquals(1.0, last.get("progress").getAsDouble(), 0.0);

        // A task that Dart names in queryParams is the upload's.
        assertEquals(Dart.Reply.Kind.SUCCESS, dart.call(CHANNEL, "upload", args("type", "image",
                "filePath", file.getPath(), "queryParams", args("task", "chat/42"))).kind);
        // Index 1 is the second file stored in this test, uploaded with no opt or listenerId.
        assertEquals("chat/42", backend.uploads.files().get(1).task);
    }

    @Test
    public void aRefusedTokenOrAFailedPutAnswersAnError() {
        assertEquals(true, dart.call(CHANNEL, "init",
                args("tokenUrl", backend.baseUrl() + Uploads.TOKEN_PATH)).value());

        backend.fail(Uploads.TOKEN_PATH, 403, 1);
        Dart.Reply refused = upload("l-2");
        assertEquals(Dart.Reply.Kind.ERROR, refused.kind);
        // A refused token answers with code 1004, and nothing is stored, since no file was sent.
        assertEquals("1004", refused.code);
        assertTrue(backend.uploads.files().isEmpty());

        backend.fail(Uploads.PUT_PREFIX, 500, 1);
        Dart.Reply failed = upload("l-3");
        assertEquals(Dart.Reply.Kind.ERROR, failed.kind);
        assertEquals("1005", failed.code);
        // A failed send answers with 1005; the backend holds an entry for this file, but stored()
        // is false.
        assertEquals(1, backend.uploads.files().size());
        assertFalse(backend.uploads.files().get(0).stored());
    }
}
