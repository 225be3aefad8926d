/*
 * Tests the luban_comm plugin against the shared Backend's gateway and push records. Most tests
 * call startSdk, which starts the app, stores the gateway's public key from the assets and inits
 * the channel. Each test then starts with a uid of its own, because the backend is shared and its
 * login, subscription and log lists build up across tests. Replies are JSON strings whose errcode
 * is 0 on success. After each test the link is stopped and login refusals are reset, so the next
 * test starts from the same state.
 */
package app.pritedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;
import static dart.Dart.args;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.text.TextUtils;

import app.atom.AtomManager;
import comm.push.PushFacade;

import backend.Backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dart.Dart;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * luban_comm against the backend stand-in's gateway, which the TimeConfig names: start connects,
 * handshakes and logs in with the uid; subscribe reaches the gateway and what it publishes to the
 * subscribed id arrives on inke_connection_receive_message_channel, until unsubscribe; syncHistory
 * brings what was published before; sendMessage is answered; stop ends the link. Then the rules
 * they rest on: a dropped link is made again with its subscription, a refused login answers 2004.
 * Without a link it answers what needs none. init registers push at the stand-in with the device id;
 * the gateway's pushes to the uid arrive: a pass-through push on inke_push_channel_passthrough once
 * per taskid, a notification push in the background as a notification.
 */
@RunWith(RobolectricTestRunner.class)
public class LubanCommPluginTest {
    private static final String CHANNEL = "luban_comm";
    private static final String MESSAGES = "inke_connection_receive_message_channel";
    private static final String PASSTHROUGH = "inke_push_channel_passthrough";

    /**
     * Static and set once per class in startBackend; every test works against the same instance.
     */
    private static Backend backend;
    private Dart dart;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = Backend.shared();
    }

    @After
    public void stop() {
        // dart is still null when a test failed before starting the app, and then there is no link
        // to stop.
        if (dart != null) {
            dart.call(CHANNEL, "stop", null);
        }
        // Undoes the refusal that aRefusedLoginAnswers2004 sets, so later tests can log in.
        backend.gateway.refuseLogins(0);
    }

    /** luban_comm's answers are JSON strings {errcode, message, responseMap}. */
    private JSONObject reply(String method, Object arguments) throws Exception {
        // The value is cast to String; any other kind of reply would throw a ClassCastException
        // here.
        return new JSONObject((String) dart.call(CHANNEL, method, arguments).value());
    }

    /** Starts the app and the SDK, with the stand-in gateway's public key stored as a gateway hands it. */
    private void startSdk() throws Exception {
        dart = Dart.startApp();
        // The key has to be stored before init and start, in the form a gateway would hand it
        // over.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("rsa_public_key.pem")) {
            Dart.storeGatewayKey(in);
        }
        assertEquals(true, dart.call(CHANNEL, "init", null).value());
    }

    private JSONObject start(String uid) throws Exception {
        return reply("start", args("uid", uid));
    }

    @Test
    public void answersWithoutALink() {
        // Starts the app without startSdk, so nothing is initialised and no link exists.
        dart = Dart.startApp();

        assertEquals(false, dart.call(CHANNEL, "isAvailable", null).value());
        // Without a link, config answers an empty string.
        assertEquals("", dart.call(CHANNEL, "config", null).value());
        // An unknown method name gives a NOT_IMPLEMENTED reply rather than an error.
        assertEquals(Dart.Reply.Kind.NOT_IMPLEMENTED, dart.call(CHANNEL, "nothing", null).kind);
    }

    @Test
    public void startLogsInAtTheGateway() throws Exception {
        startSdk();

        JSONObject started = start("7001");
        assertEquals(started.toString(), 0, started.getInt("errcode"));
        assertEquals(true, dart.call(CHANNEL, "isAvailable", null).value());
        // The gateway records uids as longs, so the check uses 7001L.
        assertTrue(backend.gateway.loggedIn().contains(7001L));
        List<String> log = backend.gateway.log();
        // The gateway's log shows both steps: a handshake first, then the login for this uid.
        assertTrue(log.toString(), log.stream().anyMatch(l -> l.startsWith("handshake from")));
        assertTrue(log.toString(), log.stream().anyMatch(l -> l.startsWith("login: uid=7001")));
    }

    @Test
    public void aSubscribedIdGetsWhatIsPublishedToIt() throws Exception {
        startSdk();
        assertEquals(0, start("7002").getInt("errcode"));
        // Listening starts before subscribe so the published message is captured.
        dart.listen(MESSAGES, null);

        JSONObject subscribed = reply("subscribe", args("subscribeId", "room-1"));
        assertEquals(subscribed.toString(), 0, subscribed.getInt("errcode"));
        assertTrue(backend.gateway.subscriptions().contains("room-1"));

        String message = "{\"b\":{\"ev\":\"chat\"},\"ms\":[{\"tp\":\"text\",\"bd\":{\"text\":\"hello\"}}]}";
        // publish answers how many subscribers it reached: 1 here, and 0 after unsubscribe.
        assertEquals(1, backend.gateway.publish("room-1", JsonParser.parseString(message)));
        assertTrue(dart.pumpUntil(() -> dart.events(MESSAGES).stream().anyMatch(e -> ((String) e).contains("hello"))));
        String arrived = (String) dart.events(MESSAGES).stream().filter(e -> ((String) e).contains("hello")).findFirst().get();
        // Both sides are compared as parsed JSON, so key order and spacing cannot fail the check.
        assertEquals(JsonParser.parseString(message), JsonParser.parseString(arrived));

        JSONObject unsubscribed = reply("unsubscribe", args("subscribeId", "room-1"));
        assertEquals(unsubscribed.toString(), 0, unsubscribed.getInt("errcode"));
        assertEquals(0, backend.gateway.publish("room-1", JsonParser.parseString(message)));
    }

    @Test
    public void sendMessageIsAnsweredByTheGateway() throws Exception {
        startSdk();
        assertEquals(0, start("7003").getInt("errcode"));

        // The nested args become the message map; the gateway answers it in responseMap with the
        // same ev and count.
        JSONObject sent = reply("sendMessage", args("messageMap", args("ev", "gift", "count", 3)));
        assertEquals(sent.toString(), 0, sent.getInt("errcode"));
        JSONObject answer = sent.getJSONObject("responseMap");
        assertEquals("gift", answer.getString("ev"));
        assertEquals(3, answer.getInt("count"));
        // The gateway's last received message must be this one.
        assertEquals("gift", backend.gateway.received().get(backend.gateway.received().size() - 1)
                .getAsJsonObject().get("ev").getAsString());
    }

    @Test
    public void stopEndsTheLink() throws Exception {
        startSdk();
        assertEquals(0, start("7004").getInt("errcode"));
        assertTrue(backend.gateway.loggedIn().contains(7004L));

        assertEquals(0, reply("stop", null).getInt("errcode"));
        assertEquals(false, dart.call(CHANNEL, "isAvailable", null).value());
        // isAvailable is false at once, but the gateway sees the logout later, so the test pumps
        // for it.
        assertTrue(dart.pumpUntil(() -> !backend.gateway.loggedIn().contains(7004L)));
    }

    @Test
    public void syncHistoryBringsWhatWasPublishedBefore() throws Exception {
        startSdk();
        assertEquals(0, start("7005").getInt("errcode"));
        dart.listen(MESSAGES, null);
        // Published with no subscriber, so it reaches no one (0), yet syncHistory below still
        // brings it.
        assertEquals(0, backend.gateway.publish("room-9", JsonParser.parseString("{\"ms\":[{\"tp\":\"text\",\"bd\":{\"text\":\"earlier\"}}]}")));

        JSONObject synced = reply("syncHistory", args("subscribeId", "room-9"));
        assertEquals(synced.toString(), 0, synced.getInt("errcode"));
        assertTrue(dart.pumpUntil(() -> dart.events(MESSAGES).stream().anyMatch(e -> ((String) e).contains("earlier"))));
    }

    /** The keep-alive check makes a dropped link again: handshake, login, the subscription again (0x300). */
    @Test
    public void aDroppedLinkIsMadeAgainWithItsSubscription() throws Exception {
        startSdk();
        assertEquals(0, start("7006").getInt("errcode"));
        assertEquals(0, reply("subscribe", args("subscribeId", "room-3")).getInt("errcode"));
        // Records the log's size so the checks below only look at lines written after the drop.
        int seen = backend.gateway.log().size();

        // A positive count shows there was a live link to drop.
        assertTrue(backend.gateway.dropLinks() > 0);
        assertTrue(dart.pumpUntil(() -> backend.gateway.log().subList(seen, backend.gateway.log().size()).stream()
                .anyMatch(l -> l.startsWith("subscribe again: uid=7006, liveid room-3"))));
        List<String> after = backend.gateway.log().subList(seen, backend.gateway.log().size());
        assertTrue(after.toString(), after.stream().anyMatch(l -> l.startsWith("handshake from")));
        assertTrue(after.toString(), after.stream().anyMatch(l -> l.startsWith("login: uid=7006")));
        // Availability may come back after the gateway logs the new subscription, so it is pumped
        // for rather than read once.
        assertTrue(dart.pumpUntil(() -> (Boolean) dart.call(CHANNEL, "isAvailable", null).value()));
        // Unsubscribing succeeds on the new link, showing the subscription was carried over.
        assertEquals(0, reply("unsubscribe", args("subscribeId", "room-3")).getInt("errcode"));
    }

    @Test
    public void aRefusedLoginAnswers2004() throws Exception {
        startSdk();
        // The gateway refuses the next login.
        backend.gateway.refuseLogins(1);

        JSONObject started = start("7007");
        assertEquals(started.toString(), 2004, started.getInt("errcode"));
        // After the refused login, no link counts as available.
        assertEquals(false, dart.call(CHANNEL, "isAvailable", null).value());
    }

    @Test
    public void initRegistersPushWithTheDeviceId() throws Exception {
        // Taken before the app starts: the shared backend may keep a registration for the same
        // device from an earlier test, so only a newer one counts.
        long before = System.currentTimeMillis();
        dart = Dart.startApp();
        // The device id comes from inke_atom's init, which Dart calls first.
        assertEquals(true, dart.call("inke_atom", "init", null).value());
        assertEquals(true, dart.call(CHANNEL, "init", null).value());
        // inke_atom's init gets the device id on a thread of its own.
        assertTrue(dart.pumpUntil(() -> !TextUtils.isEmpty(AtomManager.getInstance().getDeviceInfo().getSmId())));
        String smid = AtomManager.getInstance().getDeviceInfo().getSmId();

        // Registration at the backend happens asynchronously after init, so the test pumps until a
        // registration received after the start time appears.
        assertTrue(dart.pumpUntil(() -> backend.push.registration(smid) != null
                && backend.push.registration(smid).received >= before));
        // The registration body's platform field must be 2.
        assertEquals(2, backend.push.registration(smid).body.get("platform").getAsInt());
    }

    /** The first push wants an ack (0x4011, confirmed by 0x4012), the second, with its taskid, is dropped. */
    @Test
    public void aPassThroughPushArrivesOncePerTaskId() throws Exception {
        startSdk();
        assertEquals(0, start("7008").getInt("errcode"));
        // Listening starts before the pushes so any delivery is recorded.
        dart.listen(PASSTHROUGH, null);

        JsonObject push = JsonParser.parseString("{\"taskid\":\"pt-1\",\"text\":\"hi\"}").getAsJsonObject();
        // Both pushes go to this test's uid and carry the taskid "pt-1"; each reaches one
        // connection.
        assertEquals(1, backend.gateway.push(7008, push, true));
        assertTrue(dart.pumpUntil(() -> dart.events(PASSTHROUGH).size() == 1));
        assertEquals("hi", new JSONObject((String) dart.events(PASSTHROUGH).get(0)).getString("text"));

        // Same object and taskid again, this time without the ack request.
        assertEquals(1, backend.gateway.push(7008, push, false));
        // Waits until the gateway logs that it delivered the second push, so the client has had it
        // before the count is checked.
        assertTrue(dart.pumpUntil(() -> backend.gateway.log().stream().anyMatch(l -> l.startsWith("push to uid 7008: 1"))));
        // Pumps a further while, so a duplicate event, if any, would have time to arrive.
        dart.pump(1000);
        assertEquals(1, dart.events(PASSTHROUGH).size());
    }

    @Test
    public void aNotificationPushIsShownInTheBackground() throws Exception {
        startSdk();
        // The channel is configured before start; its channelId "im_chat" is the one the push's
        // body names as channel_id.
        dart.call(CHANNEL, "configNotificationChannels", args("channels", Collections.singletonList(args(
                "groupId", "im", "groupName", "Messages", "channelId", "im_chat", "channelName", "Chat", "importance", 3))));
        assertEquals(0, start("7009").getInt("errcode"));
        // The SDK's context is the application it was first started with (one per JVM, as on a device).
        Context app = PushFacade.getInstance().application;
        // An empty list of running processes makes the app count as in the background, which is
        // when a notification push is shown.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.emptyList());

        // Goes to this test's uid without the ack request; the title and body under aps.alert are
        // expected on the shown notification.
        assertEquals(1, backend.gateway.push(7009, JsonParser.parseString("{\"taskid\":\"nt-1\",\"agg_type\":\"chat\","
                + "\"body\":{\"aps\":{\"alert\":{\"title\":\"Ann\",\"body\":\"Hello\"}},\"channel_id\":\"im_chat\","
                + "\"payload\":\"{}\"}}").getAsJsonObject(), false));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted asynchronously, so the test pumps until the manager holds
        // one.
        assertTrue(dart.pumpUntil(() -> !shadowOf(nm).getAllNotifications().isEmpty()));
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Ann", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Hello", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
