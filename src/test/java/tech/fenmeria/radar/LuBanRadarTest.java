package tech.fenmeria.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.TextUtils;

import app.serviceinfo.ServiceInfoManager;

import backend.Backend;
import backend.TrackerInbox;

import dart.Dart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The dial radar from the start: luban_launcher init starts the long connection's SDK, which starts
 * the radar: it fetches the config the backend stand-in serves (every target on 127.0.0.1; the
 * bundled ServiceInfo table names it), again when the user's uid changes, runs its four
 * dial tests (the system's ping, the TCP ping through handshake, login and ping, the HTTP ping,
 * traceroute) and sends each result to the tracker, which uploads it to the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LuBanRadarTest {

    @Test
    public void dialsTheServedTargetsAndReportsEachResult() throws Exception {
        Backend backend = Backend.shared();
        Dart dart = Dart.startApp();
        // The stand-in's public key, whose private half its TCP ping peer reads the handshake with.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("rsa_public_key.pem")) {
            // The key is stored before luban_launcher init, which starts the radar and with it the
            // TCP ping handshake.
            Dart.storeGatewayKey(in);
        }

        Map<String, Object> channel = new HashMap<>();
        channel.put("groupId", "im");
        channel.put("groupName", "Messages");
        channel.put("channelId", "im_chat");
        channel.put("channelName", "Chat");
        channel.put("importance", 3);
        Map<String, Object> init = new HashMap<>();
        init.put("channels", List.of(channel));
        assertEquals(true, dart.call("luban_launcher", "init", init).value());
        // pumpUntil gives false when it runs out of time, so assertTrue fails if the radar config
        // key never appears.
        assertTrue(dart.pumpUntil(() -> !TextUtils.isEmpty(ServiceInfoManager.getInstance().getValue("LUBAN_RADAR_CONFIG_GET"))));

        Map<String, Object> user = new HashMap<>();
        user.put("uid", "7001");
        user.put("sid", "s-1");
        // Setting the uid makes the radar fetch its config again. The TCP log below shows the
        // dials ran with uid 7001.
        assertEquals(true, dart.call("inke_atom", "setUidSid", user).value());

        // Pumps for up to 40 seconds, stopping early once four radar events have arrived.
        long deadline = System.currentTimeMillis() + 40_000;
        while (backend.tracker.events("luban_radar").size() < 4 && System.currentTimeMillis() < deadline) {
            dart.pump(100);
        }
        // The TreeMap sorts the modes so the list compare does not depend on report order. A mode
        // reported twice keeps its last report.
        Map<String, Map<String, Object>> byMode = new TreeMap<>();
        for (TrackerInbox.Event event : backend.tracker.events("luban_radar")) {
            @SuppressWarnings("unchecked")
            Map<String, Object> info = (Map<String, Object>) ((Map<String, Object>) event.event).get("md_einfo");
            byMode.put((String) info.get("mode"), info);
        }
        assertEquals(List.of("icmpping", "tcpping", "tracert", "zalreto"), List.copyOf(byMode.keySet()));
        for (Map<String, Object> info : byMode.values()) {
            // The report itself is the failure message, so a nonzero resp_code shows which mode
            // failed and why.
            assertEquals(info.toString(), 0L, ((Number) info.get("resp_code")).longValue());
            assertEquals("backend stand-in 127.0.0.1", info.get("dial_radar_name"));
        }
        assertEquals("127.0.0.1:" + backend.radar.tcpPort(), byMode.get("tcpping").get("host"));
        assertTrue((String) byMode.get("tcpping").get("radar_data"), ((String) byMode.get("tcpping").get("radar_data")).contains("\"packet_size\":64"));
        assertTrue((String) byMode.get("icmpping").get("radar_data"), ((String) byMode.get("icmpping").get("radar_data")).contains("\"received\":1"));
        assertTrue((String) byMode.get("tracert").get("radar_data"), ((String) byMode.get("tracert").get("radar_data")).contains(" 1  127.0.0.1 "));
        List<String> tcp = backend.radar.tcpLog();
        // Exactly three TCP lines: handshake, login and a single 64-byte ping. A repeated dial
        // would add lines.
        assertEquals(tcp.toString(), 3, tcp.size());
        assertTrue(tcp.get(0), tcp.get(0).startsWith("handshake: uid=7001"));
        assertTrue(tcp.get(1), tcp.get(1).startsWith("login: uid=7001"));
        assertTrue(tcp.get(2), tcp.get(2).endsWith("64 bytes, answered"));
        assertEquals(1, backend.radar.httpPings());
    }
}
