/*
 * Drives the nvwa_im channel through Dart against a freshly started Backend. Before each test,
 * ServiceInfo state is cleared, the network and ServiceInfo channels are pointed at the backend,
 * and IM is set up with init, then the uid/sid of ME, then login. After each test, the app logs
 * out, the state is cleared and the backend is stopped. send sends a private text and pumps until
 * a sendMsgCallback carries a nonzero msg_id, so the message has reached the server before the
 * test goes on.
 */
package app.flutter.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static dart.Dart.args;

import app.host.FreshStart;

import backend.Backend;

import dart.Dart;

import io.flutter.plugin.common.MethodCall;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Rules the IM jobs rest on: a draft, kept only in the local database, survives the server's
 * conversation list stored over it; messages already stored are not listed twice; calls with an
 * invalid target are answered with -1001 before anything is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class ImRulesTest {
    private static final String CHANNEL = "nvwa_im";
    /**
     * The logged-in uid; setUidSid gets it as a string, user_model as a number, and send uses it
     * as the sender.
     */
    private static final long ME = 2001;

    private Backend backend;
    private Dart dart;

    @Before
    public void startApp() throws Exception {
        // Clears the ServiceInfo and TimeConfig singletons an earlier test left behind, so the
        // init calls below start them anew.
        FreshStart.serviceInfo();
        backend = Backend.start(0);
        dart = Dart.startApp();
        assertEquals(true, dart.call("inke_network", "init", null).value());
        // The reply is read only to wait for the call to finish; its value is not checked.
        dart.call("nvwa_serviceinfo", "init", args("baseUrl", backend.baseUrl())).value();
        assertEquals(0, reply("init", null).get("dm_error"));
        assertEquals(true, dart.call("inke_atom", "setUidSid", args("uid", String.valueOf(ME), "sid", "s")).value());
        // Login comes after setUidSid, so the session is already set for the user being logged in.
        assertEquals(0, reply("login", args("user_model", user(ME))).get("dm_error"));
    }

    @After
    public void stopBackend() {
        // Logout runs while the backend still answers; clearing the singletons next leaves no
        // poller aimed at the backend that is about to stop.
        reply("logout", null);
        FreshStart.serviceInfo();
        backend.stop();
    }

    private static Map<String, Object> user(long uid) {
        return args("uid", uid, "nick", "user" + uid, "portrait", "");
    }

    private Map<String, Object> reply(String method, Object arguments) {
        return dart.call(CHANNEL, method, arguments).value();
    }

    @SuppressWarnings("unchecked")
    private static <T> T data(Map<String, Object> reply, String key) {
        // Unwraps the envelope: the payload sits under data, and the unchecked cast means a wrong
        // type only fails where the caller uses the value.
        return (T) ((Map<String, Object>) reply.get("data")).get(key);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> sendCallback(int from, Predicate<Map<String, Object>> which) {
        List<MethodCall> calls = dart.calls(CHANNEL);
        for (int i = from; i < calls.size(); i++) {
            if (calls.get(i).method.equals("sendMsgCallback")) {
                Map<String, Object> reply = (Map<String, Object>) calls.get(i).arguments;
                if (which.test(reply)) return reply;
            }
        }
        return null;
    }

    private void send(long to, String text) {
        // The call count before sending marks where this send's callbacks start.
        int from = dart.calls(CHANNEL).size();
        reply("sendPrivateTextMessage", args("content", text, "message_tag", 1, "sender", user(ME), "receiver", user(to)));
        assertTrue(dart.pumpUntil(() -> sendCallback(from, r -> {
            Map<?, ?> message = (Map<?, ?>) ((Map<?, ?>) r.get("data")).get("message");
            // A callback with msg_id 0 is not treated as the server's acknowledgement; pumping
            // continues until one carries a real id.
            return ((Number) message.get("msg_id")).longValue() != 0;
        }) != null));
    }

    @Test
    public void aLocalDraftSurvivesTheServersList() {
        long peer = 2002;
        send(peer, "hi");
        // A single conversation, the one with peer, after the first send.
        assertEquals(1, ((List<?>) data(reply("getConversationList", args()), "conversation_list")).size());
        assertEquals(0, reply("saveTextMessageDraft", args("target_id", peer, "conversation_type", 1, "content", "half a thought")).get("dm_error"));

        // The server knows no drafts; its list is stored over the local rows, the draft stays.
        List<Map<String, Object>> list = data(reply("getConversationList", args()), "conversation_list");
        // The draft saved only locally is still on the row after the list is fetched again.
        assertEquals("half a thought", list.get(0).get("draft"));
    }

    @Test
    public void storedMessagesAreNotListedTwice() {
        long peer = 2003;
        send(peer, "one");
        send(peer, "two");
        // The first screen comes from the server and is stored; the second call finds the same
        // messages stored and shows each once.
        assertEquals(2, ((List<?>) data(reply("getChatMessageList", args("target_id", peer, "conversation_type", 1)), "message_list")).size());
        // The same count on the second call: the stored messages and the server's are merged, not
        // appended.
        assertEquals(2, ((List<?>) data(reply("getChatMessageList", args("target_id", peer, "conversation_type", 1)), "message_list")).size());
    }

    @Test
    public void anInvalidTargetIsAnswered1001() {
        int from = dart.calls(CHANNEL).size();
        // Receiver uid 0 is the invalid target.
        reply("sendPrivateTextMessage", args("content", "x", "message_tag", 9, "sender", user(ME), "receiver", user(0)));
        assertTrue(dart.pumpUntil(() -> sendCallback(from, r -> true) != null));
        // The rejection arrives through the callback, not through the call's own reply.
        assertEquals(-1001, sendCallback(from, r -> true).get("dm_error"));

        Map<String, Object> deleted = reply("deleteMessage", args("target_id", 0, "conversation_type", 1, "msg_id", 5, "seq_id", 5));
        assertEquals(-1001, deleted.get("dm_error"));
        // The backend's message store returns nothing for ME and target 0, so neither call reached
        // the server.
        assertEquals(0, backend.im.messages(ME, 0, 1).size());
    }
}
