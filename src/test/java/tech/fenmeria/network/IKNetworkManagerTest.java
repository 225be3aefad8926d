/*
 * Tests IKNetworkManager's singleton against a local MockWebServer after the app is started: each
 * test queues canned responses, sends a request through the manager with a callback that completes
 * a CompletableFuture, then waits at most five seconds for it. The tests cover responses parsed
 * into the callback's type argument, error code 1003 for an unparsable body and 1001 for a body
 * cut short, POST bodies encoded per BUILD_TYPE, and a PUT file upload that reports progress and
 * turns a 403 into error 1002.
 */
package tech.fenmeria.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.model.RequestConfig;
import app.model.TypedValue;
import app.request.ServiceRequest;

import dart.Dart;

import net.melsatia.ResponseCallback;
import net.melsatia.StreamCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

/** IKNetworkManager as the rest of the app calls it, once the app has started. */
@RunWith(RobolectricTestRunner.class)
public class IKNetworkManagerTest {
    /**
     * JUnit 4 makes a new test instance per test method, so each test gets its own server whose
     * queued responses are served in the order they were enqueued.
     */
    private final MockWebServer server = new MockWebServer();

    /**
     * The type that getParsed and postTyped parse responses into; its public fields match the keys
     * of the canned bodies, e.g. {"id":7,"name":"seven"} gives id 7 and name "seven".
     */
    public static class Item {
        public int id;
        public String name;
    }

    @Before
    public void startAppAndPeer() throws Exception {
        server.start();
        Dart.startApp();
    }

    /**
     * Only the server is stopped after each test; the app started in startAppAndPeer is left as it
     * is.
     */
    @After
    public void stopPeer() throws Exception {
        server.shutdown();
    }

    /**
     * Only reqUrl is set, to an absolute URL on the mock server for the given path; every other
     * field keeps its default, so GET requests and the default body handling apply unless a test
     * changes them.
     */
    private RequestConfig config(String path) {
        RequestConfig config = new RequestConfig();
        config.reqUrl = server.url(path).toString();
        return config;
    }

    /**
     * The five-second bound turns a callback that never fires into a TimeoutException that fails
     * the test instead of hanging it; the result is returned as Object so assertions can compare
     * Strings and Integers alike.
     */
    private static <T> Object await(CompletableFuture<T> result) throws Exception {
        return result.get(5, TimeUnit.SECONDS);
    }

    @Test
    public void parsingFollowsTheCallbacksTypeArgument() throws Exception {
        // The first response carries an X-Trace-Id header, which the test expects to arrive as
        // onSuccess's traceId ("t-9"); the second has a body that is not JSON.
        server.enqueue(new MockResponse().setHeader("X-Trace-Id", "t-9").setBody("{\"id\":7,\"name\":\"seven\"}"));
        server.enqueue(new MockResponse().setBody("not json"));
        CompletableFuture<Object> parsed = new CompletableFuture<>();
        CompletableFuture<Object> unparsable = new CompletableFuture<>();

        IKNetworkManager.getInstance().getParsed(config("/item"), new ResponseCallback<Item>() {
            @Override
            public void onFailure(int code, String msg, Throwable t) {
                parsed.complete("error " + code);
            }

            @Override
            public void onSuccess(String traceId, Headers headers, Item item) {
                parsed.complete(traceId + " " + item.id + " " + item.name);
            }
        });
        // Waiting for the first answer before the second request makes sure the first request is
        // the one that gets the JSON response.
        Object first = await(parsed);
        // The type argument is Item again, but the body is "not json", so the test expects
        // onFailure with code 1003 and no call to onSuccess.
        IKNetworkManager.getInstance().getParsed(config("/item"), new ResponseCallback<Item>() {
            @Override
            public void onFailure(int code, String msg, Throwable t) {
                unparsable.complete("error " + code);
            }

            @Override
            public void onSuccess(String traceId, Headers headers, Item item) {
                unparsable.complete(item);
            }
        });

        assertEquals("t-9 7 seven", first);
        assertEquals("GET", server.takeRequest().getMethod());
        assertEquals("error 1003", await(unparsable));
    }

    @Test
    public void aBodyCutShortIsAnError() throws Exception {
        // The server drops the connection partway through the body; even with String as the type
        // argument, the test expects error 1001 rather than partial text.
        server.enqueue(new MockResponse().setBody("{\"id\":7,\"name\":\"seven\"}")
                .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        CompletableFuture<Object> answer = new CompletableFuture<>();

        IKNetworkManager.getInstance().getParsed(config("/item"), new ResponseCallback<String>() {
            @Override
            public void onFailure(int code, String msg, Throwable t) {
                answer.complete("error " + code);
            }

            @Override
            public void onSuccess(String traceId, Headers headers, String text) {
                answer.complete("text " + text);
            }
        });

        assertEquals("error 1001", await(answer));
    }

    @Test
    public void postBodiesFollowTheBuildType() throws Exception {
        // Each build type gets one request with the same reqBody {k: v} and extInfo bytes [1, 2,
        // 3]; each response echoes the type name in name, so the answers show which response
        // reached which callback.
        IKNetworkManager.BUILD_TYPE[] types = {IKNetworkManager.BUILD_TYPE.JSON,
                IKNetworkManager.BUILD_TYPE.FORM_DATA, IKNetworkManager.BUILD_TYPE.BYTE};
        List<Object> answers = new ArrayList<>();
        for (IKNetworkManager.BUILD_TYPE type : types) {
            server.enqueue(new MockResponse().setBody("{\"id\":1,\"name\":\"" + type + "\"}"));
            RequestConfig config = config("/post");
            config.buildType = type;
            config.reqBody = new HashMap<>(Collections.singletonMap("k", "v"));
            config.extInfo = new HashMap<>(Collections.singletonMap("bytes", new byte[]{1, 2, 3}));
            CompletableFuture<Object> answer = new CompletableFuture<>();
            IKNetworkManager.getInstance().postTyped(config, new TypedValue<>(Item.class),
                    new IKNetworkManager.SimpleCallback<Item>() {
                        @Override
                        public void onSuccess(Item item) {
                            answer.complete(item.name);
                        }

                        @Override
                        public void onError(int code) {
                            answer.complete("error " + code);
                        }
                    });
            // Awaiting inside the loop finishes each request before the next is enqueued, so the
            // recorded requests come in the order JSON, FORM_DATA, BYTE.
            answers.add(await(answer));
        }

        assertEquals(java.util.Arrays.asList("JSON", "FORM_DATA", "BYTE"), answers);
        // JSON sends reqBody as a JSON object, FORM_DATA sends it URL-encoded, and BYTE sends
        // exactly the extInfo "bytes" array as the body, with nothing from reqBody.
        RecordedRequest json = server.takeRequest();
        assertTrue(json.getHeader("Content-Type").startsWith("application/json"));
        assertEquals("{\"k\":\"v\"}", json.getBody().readUtf8());
        RecordedRequest form = server.takeRequest();
        assertTrue(form.getHeader("Content-Type").startsWith("application/x-www-form-urlencoded"));
        assertTrue(form.getBody().readUtf8().contains("k=v"));
        RecordedRequest bytes = server.takeRequest();
        assertArrayEquals(new byte[]{1, 2, 3}, bytes.getBody().readByteArray());
    }

    @Test
    public void aFileIsPutWithProgressAndAFailedPutIsAnError() throws Exception {
        File file = File.createTempFile("upload", ".bin");
        // content[i] = (byte) i wraps every 256 bytes (index 300 holds 44), so comparing the whole
        // body catches chunks that are missing, repeated or out of order.
        byte[] content = new byte[5000];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) i;
        }
        Files.write(file.toPath(), content);
        // The first upload is answered with 200 and the second with 403.
        server.enqueue(new MockResponse().setResponseCode(200));
        server.enqueue(new MockResponse().setResponseCode(403));
        List<Long> progress = Collections.synchronizedList(new ArrayList<>());
        List<Object> outcomes = new ArrayList<>();

        for (int i = 0; i < 2; i++) {
            // For downloadFile, reqUrl is the upload target, serviceName is the absolute path of
            // the file sent, and serviceVersion is the content type; the assertions below expect a
            // PUT with that exact Content-Type.
            ServiceRequest request = new ServiceRequest();
            request.reqUrl = server.url("/upload/put/" + i).toString();
            request.serviceName = file.getAbsolutePath();
            request.serviceVersion = "application/octet-stream";
            CompletableFuture<Object> outcome = new CompletableFuture<>();
            IKNetworkManager.getInstance().downloadFile(request, new StreamCallback() {
                @Override
                public void onStart() {
                }

                @Override
                public void onError(int code, String msg) {
                    outcome.complete("error " + code);
                }

                @Override
                public void onResponse(String traceId, Response response) {
                    outcome.complete(response.code());
                }

                @Override
                public void onProgress(long total, long written, boolean done, int taskId) {
                    progress.add(written);
                }
            });
            outcomes.add(await(outcome));
        }

        // A 200 reaches onResponse as the response code, while the 403 reaches onError as code
        // 1002.
        assertEquals(java.util.Arrays.asList(200, "error 1002"), outcomes);
        RecordedRequest put = server.takeRequest();
        assertEquals("PUT", put.getMethod());
        assertEquals("application/octet-stream", put.getHeader("Content-Type"));
        assertArrayEquals(content, put.getBody().readByteArray());
        // The test expects a progress report at 2048 bytes written and one at the full 5000; both
        // uploads add their reports to the same list.
        assertTrue(progress.contains(2048L));
        assertTrue(progress.contains(5000L));
    }
}
