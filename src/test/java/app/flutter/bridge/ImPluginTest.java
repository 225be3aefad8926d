/*
 * Drives the IM method channel from the Dart side of a Robolectric app against an in-process
 * Backend, and checks both the replies Dart gets and what the backend then holds. Before each
 * test, startApp resets service info, starts the backend, inits networking, hands the backend's
 * base URL to service info, inits IM and logs in as ME; stopBackend logs out and tears this down.
 * Sends go through send, which notes how many channel calls Dart has already received and pumps
 * until a later sendMsgCallback carries a nonzero msg_id. sentContent then checks that the
 * backend's stored message matches that callback and the uploaded file.
 */
package app.flutter.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static dart.Dart.args;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import app.host.FreshStart;

import backend.Backend;
import backend.Im;
import backend.Media;

import com.google.gson.JsonObject;

import dart.Dart;
import dart.DecodeFileAsStream;

import io.flutter.plugin.common.MethodCall;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * The IM channel nvwa_im against the backend stand-in: init and login, a text sent and listed
 * back, an image and a voice message uploaded and sent, an image whose file is missing shown failed,
 * the conversation list and unread counts, a group made and its members, a user's info updated.
 */
@RunWith(RobolectricTestRunner.class)
public class ImPluginTest {
    /**
     * dart.calls(CHANNEL) lists the calls Dart received on this channel, which lastSent and the
     * listener tests scan by index.
     */
    private static final String CHANNEL = "nvwa_im";
    /**
     * ME is logged in by startApp before every test; PEER is the second user, whom the unread test
     * logs in as later.
     */
    private static final long ME = 1001;
    private static final long PEER = 1002;

    /**
     * Files made through folder.newFile are deleted after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Both fields are rebuilt in startApp for every test, and dart is replaced in
     * theActivityEndsAndTheAppStartsAgain, so stopBackend's logout goes to whichever engine is
     * current.
     */
    private Backend backend;
    private Dart dart;

    @Before
    public void startApp() throws Exception {
        // Called again in stopBackend, so each test begins and ends with the same service-info
        // state.
        FreshStart.serviceInfo();
        backend = Backend.start(0);
        dart = Dart.startApp();
        // Networking is inited first, and the base URL is handed over before IM's init and login,
        // which then talk to this backend.
        assertEquals(true, dart.call("inke_network", "init", null).value());
        dart.call("nvwa_serviceinfo", "init", args("baseUrl", backend.baseUrl())).value();
        // A dm_error of 0 is what every IM reply in this class is checked for as success.
        assertEquals(0, reply("init", null).get("dm_error"));
        loginAs(ME);
    }

    @After
    public void stopBackend() {
        // Logs out while the backend still answers, then resets service info, then stops the
        // server.
        reply("logout", null);
        FreshStart.serviceInfo();
        backend.stop();
    }

    /**
     * For example, user(1002) gives uid 1002, nick "user1002" and an empty portrait; each call
     * builds a new map, which is why aUserInfoUpdateReachesTheListener can put a new nick into
     * one.
     */
    private static Map<String, Object> user(long uid) {
        return args("uid", uid, "nick", "user" + uid, "portrait", "");
    }

    /**
     * value() takes its type from the assignment, so callers get the reply as a map holding
     * dm_error and, for queries, data.
     */
    private Map<String, Object> reply(String method, Object arguments) {
        return dart.call(CHANNEL, method, arguments).value();
    }

    /**
     * Reads reply.data[key] with an unchecked cast to whatever type the caller assigns it to; a
     * reply with no data map throws NullPointerException here.
     */
    @SuppressWarnings("unchecked")
    private static <T> T data(Map<String, Object> reply, String key) {
        return (T) ((Map<String, Object>) reply.get("data")).get(key);
    }

    /** The common parameters carry the uid the servers know the user by; the IM session gets it too. */
    private void loginAs(long uid) {
        // The uid goes over as a string and the sid is "s" plus the uid, for example "s1001"; this
        // is set before the IM login.
        assertEquals(true, dart.call("inke_atom", "setUidSid", args("uid", String.valueOf(uid), "sid", "s" + uid)).value());
        assertEquals(0, reply("login", args("user_model", user(uid))).get("dm_error"));
    }

    private Map<String, Object> sendText(long to, String text, long tag) {
        return send("sendPrivateTextMessage", args("content", text, "message_tag", tag,
                "sender", user(ME), "receiver", user(to)));
    }

    private Map<String, Object> send(String method, Map<String, Object> arguments) {
        // Only callbacks received after this index count, so the second of two sends in one test
        // cannot return the first message.
        int before = dart.calls(CHANNEL).size();
        assertEquals(0, reply(method, arguments).get("dm_error"));
        // sendMsgCallback: first the message shown as sending, then the server's message.
        assertTrue(dart.pumpUntil(() -> lastSent(before) != null));
        return lastSent(before);
    }

    /**
     * The one message the backend keeps for this private chat: its content names the file uploaded
     * through this key, as the message Dart got back does.
     */
    private JsonObject sentContent(long peer, Map<String, Object> sent, String key, byte[] bytes) {
        // Exactly one stored message is expected, which is why each media test uses a peer no
        // other test writes to.
        List<Im.Message> stored = backend.im.messages(ME, peer, 1);
        assertEquals(1, stored.size());
        JsonObject content = stored.get(0).content.getAsJsonObject();
        String url = content.get("content").getAsString();
        // The URL stored by the backend must equal content.content in the message Dart received.
        assertEquals(url, ((Map<?, ?>) sent.get("content")).get("content"));
        // The backend's media is looked up by that URL; callers pass IMAGE_UPLOAD_IM for images
        // and MEDIA_UPLOAD for voice as the expected key.
        Media.StoredMedia file = backend.media.file(url);
        assertEquals(key, file.key);
        assertArrayEquals(bytes, file.bytes);
        return content;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> lastSent(int from) {
        List<MethodCall> calls = dart.calls(CHANNEL);
        for (int i = calls.size() - 1; i >= from; i--) {
            MethodCall call = calls.get(i);
            if (call.method.equals("sendMsgCallback")) {
                Map<String, Object> data = (Map<String, Object>) ((Map<String, Object>) call.arguments).get("data");
                Map<String, Object> message = (Map<String, Object>) data.get("message");
                // A null message, or the sending-state message with msg_id 0, is skipped.
                if (message != null && ((Number) message.get("msg_id")).longValue() != 0) {
                    return message;
                }
            }
        }
        return null;
    }

    @Test
    public void aTextSentIsListedBack() {
        // A peer of its own: the IM database, like the app's other singletons, lives as long as the JVM.
        long peer = 1004;
        Map<String, Object> sent = sendText(peer, "hello", 7);
        // The sent message belongs to the sender, ME.
        assertEquals(ME, ((Number) sent.get("owner_id")).longValue());
        assertEquals(1, backend.im.messages(ME, peer, 1).size());

        // conversation_type 1 is what every private-chat call in this class passes.
        Map<String, Object> list = reply("getChatMessageList", args("target_id", peer, "conversation_type", 1));
        assertEquals(0, list.get("dm_error"));
        List<Map<String, Object>> messages = data(list, "message_list");
        assertEquals(1, messages.size());
        // The listed message has the same msg_id as the one the send callback returned.
        assertEquals(sent.get("msg_id"), messages.get(0).get("msg_id"));
        assertEquals("hello", ((Map<?, ?>) messages.get(0).get("content")).get("content"));
    }

    @Test
    @Config(shadows = DecodeFileAsStream.class)
    public void anImageIsUploadedAndSentAsItsUrl() throws Exception {
        long peer = 1005;
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4 by 3 PNG encoded in memory; its bytes are compared with the upload, and its width of
        // 4 with the sent content.
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
        File image = folder.newFile("photo.png");
        Files.write(image.toPath(), png.toByteArray());

        // file_url is the file: URI of the temporary file.
        Map<String, Object> sent = send("sendPrivateImageMessage", args("file_url", image.toURI().toString(),
                "extend", "", "message_tag", 8L, "sender", user(ME), "receiver", user(peer)));
        // The width of 4 comes from the 4-pixel-wide image written above.
        assertEquals(4, sentContent(peer, sent, "IMAGE_UPLOAD_IM", png.toByteArray()).get("width").getAsInt());
    }

    @Test
    public void aVoiceIsUploadedAndSentAsItsUrl() throws Exception {
        long peer = 1006;
        // These bytes are compared byte for byte with what the backend stored.
        byte[] voice = "#!AMR\n voice frames".getBytes("UTF-8");
        File recording = folder.newFile("voice.amr");
        Files.write(recording.toPath(), voice);

        Map<String, Object> sent = send("sendPrivateVoiceMessage", args("file_url", recording.toURI().toString(),
                "duration", 2.5, "extend", "", "message_tag", 9L, "sender", user(ME), "receiver", user(peer)));
        // The 2.5 passed as duration must come back exactly, hence the delta of 0.
        assertEquals(2.5, sentContent(peer, sent, "MEDIA_UPLOAD", voice).get("duration").getAsDouble(), 0);
    }

    /** The media store as a documents picker's uris lead to it: audio 42 is the file at this path. */
    public static class AudioStore extends ContentProvider {
        /**
         * Static so the test can set the path before Robolectric creates the provider; query hands
         * it out as the row for id 42.
         */
        static String audio42;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The cursor uses the caller's projection and gets a single one-value row only for the
            // external audio URI with "42" as the first selection argument; any other query gets
            // an empty cursor.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI) && "42".equals(selectionArgs[0])) {
                cursor.addRow(new Object[]{audio42});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * Registers a resolve info for the documents provider intent with the given authority, so the
     * package manager lists that authority as a documents provider.
     */
    private static void documentsProvider(String authority) {
        ResolveInfo info = new ResolveInfo();
        info.providerInfo = new ProviderInfo();
        info.providerInfo.authority = authority;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), info);
    }

    @Test
    public void aVoicePickedFromTheDocumentsIsSent() throws Exception {
        long peer = 1007;
        byte[] voice = "#!AMR\n picked frames".getBytes("UTF-8");
        File recording = folder.newFile("picked.amr");
        Files.write(recording.toPath(), voice);
        AudioStore.audio42 = recording.getPath();
        // AudioStore is installed under the "media" authority that MediaStore's URIs use.
        Robolectric.setupContentProvider(AudioStore.class, "media");
        documentsProvider("com.android.providers.media.documents");
        documentsProvider("com.android.providers.downloads.documents");

        // audio%3A42 decodes to audio:42, and 42 is the id AudioStore answers with the recording's
        // path.
        Map<String, Object> sent = send("sendPrivateVoiceMessage", args("file_url",
                "content://com.android.providers.media.documents/document/audio%3A42", "duration", 1.5, "extend", "",
                "message_tag", 10L, "sender", user(ME), "receiver", user(peer)));
        assertEquals(1.5, sentContent(peer, sent, "MEDIA_UPLOAD", voice).get("duration").getAsDouble(), 0);
        // A download whose id is no number is answered as a file that can't be found.
        assertEquals(0, reply("sendPrivateVoiceMessage", args("file_url",
                "content://com.android.providers.downloads.documents/document/msf%3A7", "duration", 1.0, "extend", "",
                "message_tag", 11L, "sender", user(ME), "receiver", user(peer))).get("dm_error"));
    }

    @Test
    public void anImageWhoseFileIsMissingShowsItsConversationFailed() {
        // The listener is registered first so that onNewConversation calls reach Dart.
        assertEquals(0, reply("registerConversationListener", args()).get("dm_error"));
        // Only calls after this index are searched, so earlier conversation updates cannot satisfy
        // the check.
        int before = dart.calls(CHANNEL).size();
        // No file exists at this URI, yet the send itself still replies with dm_error 0.
        assertEquals(0, reply("sendPrivateImageMessage", args("file_url", "file:///no/such.png", "message_tag", 9,
                "sender", user(ME), "receiver", user(1005))).get("dm_error"));
        // Dart hears the conversation with its last message failed (2), not only sending (1).
        assertTrue(dart.pumpUntil(() -> dart.calls(CHANNEL).stream().skip(before)
                .anyMatch(c -> c.method.equals("onNewConversation") && c.arguments.toString().contains("target_id=1005")
                        && c.arguments.toString().contains("last_msg_status=2"))));
    }

    @Test
    public void conversationListAndUnreadCounts() {
        // Two texts from ME to PEER, which PEER then sees as unread.
        sendText(PEER, "one", 1);
        sendText(PEER, "two", 2);

        // The peer sees one conversation with two unread messages, until it marks it read.
        loginAs(PEER);
        Map<String, Object> page = reply("getConversationList", args());
        assertEquals(0, page.get("dm_error"));
        List<Map<String, Object>> conversations = data(page, "conversation_list");
        assertEquals(1, conversations.size());
        // Seen from PEER, the conversation's target is ME.
        assertEquals(ME, ((Number) conversations.get(0).get("target_id")).longValue());
        assertEquals(2, ((Number) conversations.get(0).get("unread_count")).intValue());
        // With one conversation, the total unread count equals its count of 2.
        assertEquals(2, ((Number) data(reply("getTotalUnreadCount", args()), "unread_count")).intValue());

        // Marking the conversation read brings the total down from 2 to 0.
        assertEquals(0, reply("markConversationMessageRead", args("target_id", ME, "conversation_type", 1)).get("dm_error"));
        assertEquals(0, ((Number) data(reply("getTotalUnreadCount", args()), "unread_count")).intValue());
    }

    @Test
    public void aGroupAndItsMembers() {
        // The members go as a bracketed string, here "[1002,1003]".
        Map<String, Object> created = reply("createGroup", args("name", "trip", "portrait", "",
                "member_array", "[" + PEER + ",1003]"));
        assertEquals(0, created.get("dm_error"));
        Map<String, Object> info = data(created, "group_info");
        long group = ((Number) info.get("target_id")).longValue();
        // Three members: the two listed plus ME, the creator.
        assertEquals(3, backend.im.group(group).members.size());

        // An empty cursor asks for the list from its start.
        Map<String, Object> members = reply("getGroupMemberList", args("target_id", group, "cursor", ""));
        assertEquals(0, members.get("dm_error"));
        List<Map<String, Object>> list = data(members, "members");
        assertEquals(3, list.size());
        // The first member returned is ME, the creator.
        assertEquals(ME, ((Number) ((Map<?, ?>) list.get(0).get("user_info")).get("uid")).longValue());
    }

    @Test
    public void aUserInfoUpdateReachesTheListener() {
        assertEquals(0, reply("registerUserInfoUpdatedListener", args()).get("dm_error"));
        // A new map from user(ME) with only the nick changed.
        Map<String, Object> changed = user(ME);
        changed.put("nick", "new nick");
        assertEquals(0, reply("updateUserInfo", args("user_model", changed)).get("dm_error"));
        // Searches every call on the channel since the app started, not only calls after an index.
        assertTrue(dart.pumpUntil(() -> dart.calls(CHANNEL).stream().anyMatch(c -> c.method.equals("onUserInfoUpdate")
                && c.arguments != null && c.arguments.toString().contains("new nick"))));
    }

    @Test
    public void theActivityEndsAndTheAppStartsAgain() {
        // Ending the activity ends its engine: the IM channel lets its handlers go.
        dart.controller.pause().stop().destroy();
        // The new engine replaces dart, so the init below and stopBackend's logout both go to it.
        dart = Dart.startApp();
        assertEquals(0, reply("init", null).get("dm_error"));
    }
}
