/*
 * Tests the bridge channel's HTTP and info methods against a local Backend started on port 0, with
 * setCv run first so outgoing requests and getAtom can be checked for cv. Requests are found among
 * the lines the backend records, matched by a method-and-path prefix. ikHttpPost given a key is
 * expected to go to the URL that getServiceInfoAimUrl resolves for that key on Backend.shared(),
 * not to the url argument.
 */
package com.sybetro.meetfun.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static dart.Dart.args;

import backend.Backend;

import dart.Dart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CommonBridgePluginTest {
    private static final String CHANNEL = "yimi.base.flutter.bridge";

    private Backend backend;
    private Dart dart;

    @Before
    public void startAppAndBackend() throws Exception {
        backend = Backend.start(0);
        dart = Dart.startApp();
        assertEquals(true, dart.call("inke_atom", "setCv", "IK9.1.0_Android").value());
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * Scans newest first, so when a path was requested more than once the latest line wins; with
     * no match it fails listing the recorded lines.
     */
    private String request(String start) {
        List<String> requests = backend.requests();
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requests.get(i).startsWith(start)) {
                return requests.get(i);
            }
        }
        throw new AssertionError("no " + start + " in " + requests);
    }

    @Test
    public void ikHttpGetAnswersTheServersBodyForAUrlWithParamsAndCommonParameters() {
        Dart.Reply reply = dart.call(CHANNEL, "ikHttpGet",
                args("url", backend.baseUrl() + Backend.TIME_CONFIG_PATH, "params", args("room", "r-7")));

        // The reply text doubles as the failure message, so a wrong answer shows what came back.
        assertTrue(reply.toString(), reply.<String>value().contains("dm_error"));
        // The trailing ? requires a query string, where both the params and the common cv must
        // appear.
        String request = request("GET " + Backend.TIME_CONFIG_PATH + "?");
        assertTrue(request, request.contains("room=r-7"));
        assertTrue(request, request.contains("cv=IK9.1.0_Android"));
    }

    @Test
    public void aKeyIsResolvedThroughServiceInfoBeforeTheUrl() throws Exception {
        // The start's ServiceInfo, on the manifest's base URL (the shared backend stand-in).
        Backend shared = Backend.shared();
        String url = dart.call(CHANNEL, "getServiceInfoAimUrl", args("key", "CONNECT_CONFIG_REFRESH")).value();
        assertTrue(url, url.startsWith(shared.baseUrl()));

        // The key must take precedence over this url for the POST to show up on the shared
        // backend.
        Dart.Reply reply = dart.call(CHANNEL, "ikHttpPost", args("key", "CONNECT_CONFIG_REFRESH",
                "url", "http://127.0.0.1:1/unused", "params", args("a", "1"), "is_encrypt", true));

        assertEquals(Dart.Reply.Kind.SUCCESS, reply.kind);
        String request = null;
        // No break: the last matching POST in the list is the one checked.
        for (String r : shared.requests()) {
            if (r.startsWith("POST " + Backend.TIME_CONFIG_PATH + "?")) {
                request = r;
            }
        }
        assertTrue(String.valueOf(request), request != null && request.contains("cv=IK9.1.0_Android"));
    }

    @Test
    public void anUnreachableServerIsAnErrorAndAMissingKeyAndUrlIsRefused() {
        // The test expects port 1 on loopback to be unreachable, giving an ERROR reply with code
        // onFailure.
        Dart.Reply failed = dart.call(CHANNEL, "ikHttpGet", args("url", "http://127.0.0.1:1/none"));
        assertEquals(Dart.Reply.Kind.ERROR, failed.kind);
        assertEquals("onFailure", failed.code);

        // With neither key nor url there is nowhere to send the request, and the call is refused.
        Dart.Reply refused = dart.call(CHANNEL, "ikHttpPost", args("params", args("a", "1")));
        assertEquals(Dart.Reply.Kind.ERROR, refused.kind);
    }

    @Test
    public void everyMethodAnswersDart() {
        assertEquals(Dart.Reply.Kind.SUCCESS, dart.call(CHANNEL, "HideKeyboard", null).kind);
        assertEquals(Dart.Reply.Kind.SUCCESS, dart.call(CHANNEL, "openAppStoreDetailPage", null).kind);
        Map<String, Object> atom = dart.call(CHANNEL, "getAtom", null).value();
        assertEquals("IK9.1.0_Android", atom.get("cv"));
        assertEquals("1", atom.get("ast"));
        // An unknown method gets NOT_IMPLEMENTED rather than an error reply.
        assertEquals(Dart.Reply.Kind.NOT_IMPLEMENTED, dart.call(CHANNEL, "nothing", null).kind);
    }
}
