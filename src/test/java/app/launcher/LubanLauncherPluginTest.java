/*
 * Drives the luban_launcher channel and checks the results in Android's NotificationManager, in
 * the comm SDK's client, and in three switches: HttpDnsController.enabled,
 * SdkStarter.config.enabled and the tracker's send flag. allOn and allOff test the three together,
 * because init and setAuthStatus are expected to move them as one.
 */
package app.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import app.comm.CommSdk;
import app.httpdns.HttpDnsController;
import app.init.SdkStarter;
import app.tracker.IKTracker;

import backend.Backend;

import dart.Dart;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * luban_launcher: init, once the user has agreed, sets up the notification channels and starts the
 * long connection's SDK, and switches on what the start left off (HttpDNS with the signing, the
 * ServiceInfo refresh, the tracker's sending); setAuthStatus switches those three together.
 */
@RunWith(RobolectricTestRunner.class)
public class LubanLauncherPluginTest {
    private static final String CHANNEL = "luban_launcher";

    /** What the switches set off: ServiceInfo, TimeConfig and the tracker's uploads. */
    @BeforeClass
    public static void startBackend() throws IOException {
        // The handle is not kept; the tests check switches, not requests.
        Backend.shared();
    }

    private static boolean allOn() {
        return HttpDnsController.getInstance().enabled && SdkStarter.config.enabled
                && IKTracker.getInstance().isSendEnabled();
    }

    private static boolean allOff() {
        return !HttpDnsController.getInstance().enabled && !SdkStarter.config.enabled
                && !IKTracker.getInstance().isSendEnabled();
    }

    @Test
    public void initCreatesTheChannelsStartsTheConnectionAndSwitchesOn() {
        Dart dart = Dart.startApp();
        // Straight after the start, nothing is on.
        assertTrue(allOff());

        Map<String, Object> chat = new HashMap<>();
        chat.put("groupId", "im");
        chat.put("groupName", "Messages");
        chat.put("channelId", "im_chat");
        chat.put("channelName", "Chat");
        chat.put("importance", NotificationManager.IMPORTANCE_HIGH);
        // A channel Dart gives no importance.
        Map<String, Object> system = new HashMap<>(chat);
        system.put("channelId", "im_system");
        system.remove("importance");
        Map<String, Object> args = new HashMap<>();
        args.put("channels", List.of(chat, system));
        assertEquals(true, dart.call(CHANNEL, "init", args).value());

        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        NotificationChannel channel = nm.getNotificationChannel("im_chat");
        assertEquals("Chat", channel.getName().toString());
        assertEquals("im", channel.getGroup());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertEquals("Messages", nm.getNotificationChannelGroup("im").getName().toString());
        // The missing importance falls back to IMPORTANCE_DEFAULT.
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, nm.getNotificationChannel("im_system").getImportance());
        // A non-null client shows the long connection's SDK was started.
        assertNotNull(CommSdk.getInstance().manager.getClient());
        assertTrue(allOn());

        // An init with an empty map is answered false.
        assertEquals(false, dart.call(CHANNEL, "init", new HashMap<>()).value());
    }

    @Test
    public void setAuthStatusSwitchesSigningRefreshAndLoggingTogether() {
        Dart dart = Dart.startApp();
        // The argument is a Boolean: true switches the three on, false switches them off.
        assertEquals(true, dart.call(CHANNEL, "setAuthStatus", true).value());
        assertTrue(allOn());
        assertEquals(true, dart.call(CHANNEL, "setAuthStatus", false).value());
        assertTrue(allOff());
        // A non-Boolean argument is answered false and does not switch the three on.
        assertEquals(false, dart.call(CHANNEL, "setAuthStatus", "yes").value());
        assertFalse(allOn());
    }
}
