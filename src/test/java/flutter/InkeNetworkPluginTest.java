/*
 * Tests the network channel against a MockWebServer that records what arrives. get and post are
 * expected to answer the body text, while get2, post2 and the other map-answering methods answer
 * code, body and headers, with the body as bytes when parseType is 2. Requests are checked for the
 * device-info map as query parameters, and a signed request for an Authorization header recomputed
 * here from the access key and secret. Once a host is listed and the rewriting switch is on, path,
 * query and body are expected to go out RC4-encrypted and Base64-wrapped, and the answer to be
 * decoded the same way. Static SignatureInterceptor state is reset after each test.
 */
package flutter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static dart.Dart.args;

import android.util.Base64;

import app.atom.AtomManager;
import app.sign.CryptoUtils;
import app.sign.Rc4Cipher;
import app.sign.ServerConfig;
import app.sign.SignatureInterceptor;

import dart.Dart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class InkeNetworkPluginTest {
    private static final String CHANNEL = "inke_network";

    /**
     * Built once per test instance; start() in setup binds it to a free local port.
     */
    private final MockWebServer server = new MockWebServer();
    private Dart dart;

    @Before
    public void startAppAndPeer() throws Exception {
        server.start();
        dart = Dart.startApp();
        // init must answer true before the channel's other methods are used.
        assertEquals(true, dart.call(CHANNEL, "init", null).value());
    }

    @After
    public void stopPeer() throws Exception {
        // The obfuscation switch is process-wide: leave it as the app starts, off.
        SignatureInterceptor.setGlobalEnabled(false);
        // The host set is static as well; clearing it keeps a host listed in one test from
        // carrying into the next.
        SignatureInterceptor.trustedHosts.clear();
        server.shutdown();
    }

    private RecordedRequest taken() throws InterruptedException {
        // The 5 s timeout turns a request that never came into a clear failure instead of a hang.
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertTrue("the peer got no request", request != null);
        return request;
    }

    /** Each non-empty common parameter of ReportParams stands in the request's query. */
    private static void assertCarriesTheCommonParams(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        // The common parameters come from the device-info map; null values are skipped, as they
        // are not expected in the query.
        Map<String, String> common = AtomManager.getInstance().getDeviceInfo().toMap();
        int checked = 0;
        for (Map.Entry<String, String> entry : common.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            assertEquals(entry.getKey(), entry.getValue(), url.queryParameter(entry.getKey()));
            checked++;
        }
        // More than 10 checked keys keep the check from passing on a nearly empty map.
        assertTrue(checked > 10);
    }

    @Test
    public void getAndPostAnswerTheBodyAndCarryTheCommonParams() throws Exception {
        assertEquals(true, dart.call("inke_atom", "setCv", "IK9.1.0_Android").value());
        server.enqueue(new MockResponse().setBody("{\"feed\":[1,2]}"));
        server.enqueue(new MockResponse().setBody("posted"));

        // The URL already carries x=1 and queryParams adds page=2; both must survive the merge.
        Object got = dart.call(CHANNEL, "get", args("url", server.url("/api/feed?x=1").toString(),
                "queryParams", args("page", 2), "headers", args("X-Req", "r1"))).value();
        Object posted = dart.call(CHANNEL, "post", args("url", server.url("/api/post").toString(),
                "body", args("text", "hi"))).value();

        assertEquals("{\"feed\":[1,2]}", got);
        RecordedRequest get = taken();
        assertEquals("GET", get.getMethod());
        assertEquals("/api/feed", get.getRequestUrl().encodedPath());
        assertEquals("1", get.getRequestUrl().queryParameter("x"));
        // The merge must not leave an empty pair between the URL's own query and the added
        // parameters.
        assertFalse(get.getRequestUrl().encodedQuery(), get.getRequestUrl().encodedQuery().contains("&&"));
        assertEquals("2", get.getRequestUrl().queryParameter("page"));
        assertEquals("IK9.1.0_Android", get.getRequestUrl().queryParameter("cv"));
        assertEquals("r1", get.getHeader("X-Req"));
        assertCarriesTheCommonParams(get);

        assertEquals("posted", posted);
        RecordedRequest post = taken();
        assertEquals("POST", post.getMethod());
        // The body map is sent as JSON text.
        assertEquals("{\"text\":\"hi\"}", post.getBody().readUtf8());
        assertCarriesTheCommonParams(post);
    }

    @Test
    public void inkeMethodsAnswerHeadersBodyAndCode() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(201).setHeader("X-Trace-Id", "t-1").setBody("made"));
        // 0xff never appears in valid UTF-8 and 10 is a newline, so only a byte-exact answer
        // passes; parseType 2 asks for bytes.
        byte[] bytes = {0, 1, 2, (byte) 0xff, 10};
        server.enqueue(new MockResponse().setBody(new Buffer().write(bytes)));

        Map<String, Object> text = dart.call(CHANNEL, "get2",
                args("url", server.url("/api/item").toString(), "queryParams", args("id", "7"))).value();
        Map<String, Object> binary = dart.call(CHANNEL, "inkePost", args("url", server.url("/api/blob").toString(),
                "body", args("n", "1"), "parseType", 2)).value();

        // code is the HTTP status, here 201 from the queued response, not a fixed success value.
        assertEquals(201, text.get("code"));
        assertEquals("made", text.get("body"));
        assertEquals("t-1", ((Map<?, ?>) text.get("headers")).get("X-Trace-Id"));
        RecordedRequest get = taken();
        assertEquals("GET", get.getMethod());
        assertEquals("7", get.getRequestUrl().queryParameter("id"));
        assertCarriesTheCommonParams(get);

        assertEquals(200, binary.get("code"));
        assertArrayEquals(bytes, (byte[]) binary.get("body"));
        RecordedRequest post = taken();
        assertEquals("POST", post.getMethod());
        // The string "1" must stay a JSON string, not become a number.
        assertEquals("{\"n\":\"1\"}", post.getBody().readUtf8());
        assertCarriesTheCommonParams(post);
    }

    @Test
    public void requestsAreSignedWithTheAccessKeyAndSecret() throws Exception {
        // init gives the common parameters the app's identity: ik_appid (the access key) and the
        // token (the access secret).
        assertEquals(true, dart.call("inke_atom", "init", null).value());
        // The access key and secret come from the device info after init; both must be non-empty
        // for the signature to mean anything.
        String accessKey = AtomManager.getInstance().getDeviceInfo().getIkAppId();
        String accessSecret = AtomManager.getInstance().getDeviceInfo().getClientKey();
        assertFalse(accessKey.isEmpty());
        assertFalse(accessSecret.isEmpty());
        server.enqueue(new MockResponse().setBody("ok"));

        dart.call(CHANNEL, "post2", args("url", server.url("/api/sign?a=b").toString(),
                "body", args("k", "v"))).value();

        RecordedRequest request = taken();
        HttpUrl url = request.getRequestUrl();
        assertEquals("android", url.queryParameter("sign_from"));
        // The timestamp header holds milliseconds, compared against the clock below.
        String timestamp = request.getHeader("Client-TimeStamp");
        String authorization = request.getHeader("Authorization");
        assertTrue(authorization, authorization.startsWith("InkeV1 " + accessKey + ":"));
        byte[] body = request.getBody().readByteArray();
        // MD5 of the raw body bytes, Base64 without line breaks, as the second part of the signed
        // text.
        String bodyMd5 = Base64.encodeToString(MessageDigest.getInstance("MD5").digest(body), Base64.NO_WRAP);
        // What the peer signs: accept (the package), body MD5, method, the query, the timestamp.
        String toSign = "app.host\n" + bodyMd5 + "\nPOST\n" + url.encodedQuery() + "\n" + timestamp;
        // HmacSHA1 keyed by the secret over the five newline-joined parts; the query part is the
        // encoded query as the peer received it, so it also holds a=b, sign_from and the common
        // parameters.
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(accessSecret.getBytes(), "HmacSHA1"));
        String signature = Base64.encodeToString(mac.doFinal(toSign.getBytes()), Base64.NO_WRAP);
        // The whole header must equal the scheme prefix, the access key, a colon and this Base64
        // signature.
        assertEquals("InkeV1 " + accessKey + ":" + signature, authorization);
        // The timestamp must lie within a minute of now.
        assertTrue(Math.abs(System.currentTimeMillis() - Long.parseLong(timestamp)) < 60_000);
    }

    /** The key that a 4-letter (or 8-letter) head stands for. */
    private static byte[] keyOf(String head) {
        // MD5 of the head followed by the static signKey, giving a 16-byte RC4 key; a different
        // head gives a different key.
        return CryptoUtils.md5Utf8(head + SignatureInterceptor.signKey);
    }

    /** An obfuscated answer: a 4-letter head, then one chunk (length, Base64 of the RC4 text). */
    private static Buffer obfuscatedAnswer(String text) {
        String head = "abcd";
        byte[] chunk = Base64.encode(Rc4Cipher.crypt(text.getBytes(StandardCharsets.UTF_8), keyOf(head)), Base64.NO_WRAP);
        // Layout: 4 head bytes, a 4-byte big-endian length, then the Base64 chunk. For
        // {"ok":true}, 11 bytes of RC4 text give 16 Base64 characters, so the length reads 00 00
        // 00 10 and the whole answer is 24 bytes.
        return new Buffer().writeUtf8(head).write(ByteBuffer.allocate(4).putInt(chunk.length).array()).write(chunk);
    }

    @Test
    public void obfuscationIsOffUntilSwitchedOnForATrustedHost() throws Exception {
        assertEquals(true, dart.call("inke_atom", "init", null).value());
        assertEquals(true, dart.call("inke_atom", "setDevi", "dev-9").value());
        // The host alone is listed, without the port.
        String host = server.url("/").host();
        // The request names the device as the obfuscation expects: its id and key parameters, under
        // their names as configured (in the URL, where they are percent-encoded).
        String enter = server.url("/api/room/enter").newBuilder().addQueryParameter(ServerConfig.idParam, "dev-9")
                .addQueryParameter(ServerConfig.keyParam, AtomManager.getInstance().getDeviceInfo().getIkAppId())
                .build().toString();
        Map<String, Object> query = args("q", "1");
        // Answers are queued in call order: the plain one for the first post2, the encoded one for
        // the second.
        server.enqueue(new MockResponse().setBody("plain"));
        server.enqueue(new MockResponse().setBody(obfuscatedAnswer("{\"ok\":true}")));

        // Off (as the app starts), the request goes as it is, even to a trusted host.
        assertEquals(true, dart.call(CHANNEL, "addBizObfuscationHosts", Arrays.asList(host)).value());
        Map<String, Object> plain = dart.call(CHANNEL, "post2", args("url", enter,
                "queryParams", query, "body", args("room", "r1"))).value();
        assertEquals("plain", plain.get("body"));
        RecordedRequest sent = taken();
        assertEquals("/api/room/enter", sent.getRequestUrl().encodedPath());
        assertEquals("{\"room\":\"r1\"}", sent.getBody().readUtf8());

        // On: path, query and body are rewritten, and the answer is decoded.
        assertEquals(true, dart.call(CHANNEL, "enableRequestObfuscation", true).value());
        Map<String, Object> answer = dart.call(CHANNEL, "post2", args("url", enter,
                "queryParams", query, "body", args("room", "r1"))).value();
        // The encoded answer is expected to come back decoded to its JSON text.
        assertEquals("{\"ok\":true}", answer.get("body"));
        RecordedRequest hidden = taken();
        HttpUrl url = hidden.getRequestUrl();
        // The visible path is replaced: three segments and a single query parameter carry
        // everything.
        assertNotEquals("/api/room/enter", url.encodedPath());
        assertEquals(3, url.pathSize());
        assertEquals(1, url.querySize());
        // The one query value hides the original path and query: Base64 around an 8-letter head
        // and "10", RC4 under md5(head + key).
        String raw = url.queryParameterValue(0);
        // Index trace: characters 0 to 3 are Base64, 4 to 11 the head, 12 and 13 the marker, and
        // 14 onward the rest of the Base64, so head and marker are cut out before decoding.
        String head = raw.substring(4, 12);
        byte[] data = Base64.decode(raw.substring(0, 4) + raw.substring(14), Base64.NO_WRAP);
        // The decrypted text is split on #; the checks use fields 0, 1, 5 and 6.
        String[] fields = new String(Rc4Cipher.crypt(data, keyOf(head)), StandardCharsets.UTF_8).split("#");
        assertEquals("/api/room/enter", fields[0]);
        assertEquals(url.pathSegments().get(2), fields[1]); // the uid, also the path's end
        assertTrue(fields[5], fields[5].contains("q=1"));
        assertTrue(fields[5], fields[5].contains("sign_from=android"));
        assertEquals("1", fields[6]); // body encoded
        byte[] body = hidden.getBody().readByteArray();
        // The body has its own 4-letter head, read as ASCII, followed by Base64 RC4 text keyed by
        // keyOf of that head.
        String bodyHead = new String(body, 0, 4, StandardCharsets.US_ASCII);
        byte[] bodyData = Base64.decode(Arrays.copyOfRange(body, 4, body.length), Base64.NO_WRAP);
        assertEquals("{\"room\":\"r1\"}", new String(Rc4Cipher.crypt(bodyData, keyOf(bodyHead)), StandardCharsets.UTF_8));
    }

    /** A URL that the obfuscation takes, with it switched on for the peer's host. */
    private String obfuscatedUrl() {
        // Turns rewriting on for the peer's host as a side effect; the After method switches it
        // off and clears the hosts again.
        assertEquals(true, dart.call("inke_atom", "init", null).value());
        assertEquals(true, dart.call("inke_atom", "setDevi", "dev-9").value());
        assertEquals(true, dart.call(CHANNEL, "addBizObfuscationHosts", Arrays.asList(server.url("/").host())).value());
        assertEquals(true, dart.call(CHANNEL, "enableRequestObfuscation", true).value());
        return server.url("/api/room/enter").newBuilder().addQueryParameter(ServerConfig.idParam, "dev-9")
                .addQueryParameter(ServerConfig.keyParam, AtomManager.getInstance().getDeviceInfo().getIkAppId())
                .build().toString();
    }

    @Test
    public void anObfuscatedCallAnsweredWithAnEmptyBodyKeepsItsStatus() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(500));
        Map<String, Object> answer = dart.call(CHANNEL, "post2", args("url", obfuscatedUrl(), "body", args("room", "r1"))).value();
        // An empty 500 answer has nothing to decode; the status is kept and the body comes back
        // empty.
        assertEquals(500, answer.get("code"));
        assertEquals("", answer.get("body"));
    }

    @Test
    public void anObfuscatedAnswerCutInsideItsChunkIsNotTakenAsWhole() throws Exception {
        Buffer whole = obfuscatedAnswer("{\"ok\":true}");
        // Dropping the last 4 of 24 bytes leaves 12 of the 16 chunk characters the length
        // promises, so the answer must be refused with 1001 rather than decoded short.
        server.enqueue(new MockResponse().setBody(new Buffer().write(whole.readByteArray(whole.size() - 4))));
        Dart.Reply reply = dart.call(CHANNEL, "post2", args("url", obfuscatedUrl(), "body", args("room", "r1")));
        assertEquals(Dart.Reply.Kind.ERROR, reply.kind);
        assertEquals("1001", reply.code);
    }

    @Test
    public void aFailingPeerGivesTheLayersErrorCodes() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(500).setBody("down"));
        Map<String, Object> status = dart.call(CHANNEL, "inkeGet", args("url", server.url("/api/x").toString())).value();
        // A live peer's error status is passed through as the code.
        assertEquals(500, status.get("code"));
        // Outside rewriting, the error body comes back untouched.
        assertEquals("down", status.get("body"));

        String gone = server.url("/api/x").toString();
        // After shutdown nothing answers at the old URL, so each of the four methods is expected
        // to fail at the connection with ERROR and 1001.
        server.shutdown();
        for (String method : new String[]{"get", "post", "get2", "post2"}) {
            Dart.Reply reply = dart.call(CHANNEL, method, args("url", gone));
            assertEquals(method, Dart.Reply.Kind.ERROR, reply.kind);
            assertEquals(method, "1001", reply.code);
        }
        // A string that does not parse as a URL is expected to give -10000 instead of 1001.
        Dart.Reply invalid = dart.call(CHANNEL, "get", args("url", "not a url"));
        assertEquals("-10000", invalid.code);
    }
}
