/*
 * Tests the com.inke.nvwa/nvwa_user channel against a freshly started Backend. Before each test,
 * the channel is initialised with no user logged in. After each test, the app logs out,
 * ServiceInfo state is cleared and the backend is stopped. Replies are envelopes of dm_error,
 * error_msg and data. login requests a code and then logs in with it. events collects the event
 * numbers from authEventCallback calls in the order Dart received them.
 */
package app.flutter.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static dart.Dart.args;

import app.host.FreshStart;

import backend.Accounts;
import backend.Backend;

import dart.Dart;

import io.flutter.plugin.common.MethodCall;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The user channel: a code login against the backend stand-in, the session check and the logout,
 * with the auth events Dart hears; the errors Dart gets and a session the server ended.
 */
@RunWith(RobolectricTestRunner.class)
public class NvwaUserPluginTest {
    private static final String CHANNEL = "com.inke.nvwa/nvwa_user";

    private Backend backend;
    private Dart dart;

    @Before
    public void startApp() throws Exception {
        // Clears singletons an earlier test left behind so the init below starts them anew.
        FreshStart.serviceInfo();
        backend = Backend.start(0);
        dart = Dart.startApp();
        assertEquals(true, dart.call("inke_network", "init", null).value());
        dart.call("nvwa_serviceinfo", "init", args("baseUrl", backend.baseUrl())).value();
        assertEquals(0, reply("init", null).get("dm_error"));
    }

    @After
    public void stopBackend() {
        // Logout runs even when a test never logged in; its reply is not checked.
        reply("logout", null);
        FreshStart.serviceInfo();
        backend.stop();
    }

    private Map<String, Object> reply(String method, Object arguments) {
        return dart.call(CHANNEL, method, arguments).value();
    }

    @SuppressWarnings("unchecked")
    private static <T> T data(Map<String, Object> reply, String key) {
        return (T) ((Map<String, Object>) reply.get("data")).get(key);
    }

    /** Sends a login code to the phone and logs in with the code the server sent. */
    private Map<String, Object> login() {
        // The number is sent with a plus and spaces, yet the code is looked up under the bare form
        // 86-13800000000.
        assertEquals(0, reply("getMobilePhoneLoginCode", args("area_code", "+86", "phone_num", "138 0000 0000")).get("dm_error"));
        String code = backend.accounts.lastCode("86-13800000000");
        assertNotNull(code);
        // The login itself sends the bare number with the code the backend issued.
        return reply("loginWithMobilePhone", args("area_code", "+86", "phone_num", "13800000000", "code", code));
    }

    /** The auth events sent to Dart so far, as UserStatusEvent ordinals. */
    @SuppressWarnings("unchecked")
    private List<Integer> events() {
        List<Integer> events = new ArrayList<>();
        for (MethodCall call : dart.calls(CHANNEL)) {
            if (call.method.equals("authEventCallback")) {
                // The event number sits under data in each callback's argument map; reading it as
                // a Number accepts either an int or a long.
                events.add(((Number) data((Map<String, Object>) call.arguments, "event")).intValue());
            }
        }
        return events;
    }

    @Test
    public void codeLoginThenSessionCheckAndLogout() {
        Map<String, Object> login = login();
        assertEquals(0, login.get("dm_error"));
        // The session id from login, to be compared with checkSession's below.
        String sid = data(login, "sid");
        assertEquals(true, data(reply("isLoggedIn", null), "is_logged_in"));
        assertEquals("13800000000", data(reply("getBindPhone", null), "bind_phone"));

        Map<String, Object> check = reply("checkSession", null);
        assertEquals(sid, data(check, "sid"));
        assertEquals(true, data(check, "valid"));

        assertEquals(0, reply("logout", null).get("dm_error"));
        assertEquals(false, data(reply("isLoggedIn", null), "is_logged_in"));
        // beforeLogin, afterLogin, beforeLogout, afterLogout
        assertTrue(dart.pumpUntil(() -> events().equals(List.of(1, 2, 3, 4))));
        // No session goes out any more.
        assertEquals(Accounts.NOT_LOGGED_IN, reply("checkSession", null).get("dm_error"));
    }

    @Test
    public void errorsComeToDartInTheEnvelopeAndAnEndedSessionIsReported() {
        // A code is issued first, so the wrong code "x" below is checked against a real one; this
        // reply is not checked.
        reply("getMobilePhoneLoginCode", args("area_code", "86", "phone_num", "13800000000"));
        Map<String, Object> wrong = reply("loginWithMobilePhone", args("area_code", "86", "phone_num", "13800000000", "code", "x"));
        assertEquals(Accounts.WRONG_CODE, wrong.get("dm_error"));
        assertEquals("验证码错误", wrong.get("error_msg"));
        // A code request without phone_num is answered -10030.
        assertEquals(-10030, reply("getMobilePhoneLoginCode", args("area_code", "86")).get("dm_error"));
        assertEquals(false, data(reply("isLoggedIn", null), "is_logged_in"));

        assertEquals(0, login().get("dm_error"));
        // The backend ends its sessions, so the next checkSession reports valid false and event 5
        // follows.
        backend.accounts.expireSessions();
        assertEquals(false, data(reply("checkSession", null), "valid"));
        // sessionExpired
        assertTrue(dart.pumpUntil(() -> events().contains(5)));
    }

    @Test
    public void aWhitewashTheServerAsksForFailsWithTheServersError() {
        // 633: the server wants the user whitewashed, with the risk details; no risk service here.
        String body = "{\"dm_error\":633,\"error_msg\":\"需要验证\",\"extra_data\":{\"uid\":10001,\"sid\":\"s1\","
                + "\"risk_info\":{\"whitewash_name\":\"sms\",\"event_type\":1}}}";
        // Replaces the backend's phone-login route with a fixed 633 reply, so the code "1" below
        // gets that answer.
        backend.route("POST", "/account/account_phone_login", req -> new Backend.Reply(200, "application/json",
                body.getBytes(StandardCharsets.UTF_8)));
        Map<String, Object> risk = reply("loginWithMobilePhone", args("area_code", "86", "phone_num", "13800000000", "code", "1"));
        assertEquals(633, risk.get("dm_error"));
        assertEquals("需要验证", risk.get("error_msg"));
    }

    @Test
    public void aPasswordLoginTheServerAnswersWithoutDataIsAnswered() {
        // A success code whose data is null.
        backend.route("POST", "/account/account_password_login", req -> new Backend.Reply(200, "application/json",
                "{\"dm_error\":0,\"error_msg\":\"\",\"data\":null}".getBytes(StandardCharsets.UTF_8)));
        Map<String, Object> login = reply("loginByPasswordWithPhone", args("areaCode", "86", "phone", "13800000000", "password", "pw1234"));
        // The null data turns the success code into -10001.
        assertEquals(-10001, login.get("dm_error"));
    }
}
