/*
 * Checks three TCP ping rules. A connection to a port that was opened and then closed fails with
 * 2002, and a ping on that unconnected connection reports the failure just once. With the gateway
 * RSA key stored from the app's assets, a dial to a separate backend's radar port succeeds with no
 * uid. A detect task against the shared backend's radar port, without a key stored first, still
 * completes. It uploads a luban_radar event with resp_code 2003, and nothing arrives in the
 * radar's TCP log.
 */
package tcpping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import backend.Backend;
import backend.TrackerInbox;

import dart.Dart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import ping.PingListener;
import ping.PingReport;
import tech.fenmeria.radar.LuBanRadar;
import tech.fenmeria.radar.core.base.DetectCallback;
import tech.fenmeria.radar.core.tcp.TcpPingConfig;
import tech.fenmeria.radar.core.tcp.TcpPingDetectTask;

/**
 * What the TCP dial rests on: every ping ends in one result, also when it fails; a handshake that
 * cannot be built (no usable RSA key, as on a fresh install before the long connection's gateway
 * has sent one) fails the dial with 2003 and the task goes on.
 */
@RunWith(RobolectricTestRunner.class)
public class TcpPingRulesTest {

    @Test
    public void aPingWhoseSendFailsIsReportedOnce() throws Exception {
        Dart dart = Dart.startApp();
        int closedPort;
        // Port 0 takes a free port. Closing the socket at the end of the try leaves that port
        // refusing connections.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        TcpPingConnection connection = new TcpPingConnection(RuntimeEnvironment.getApplication(), "127.0.0.1", closedPort, 7777, 1);
        AtomicInteger connectCode = new AtomicInteger();
        // The callback stores the error code, or -1 on an unexpected success. 0 means no callback
        // has run yet.
        connection.send(0, new PingCallback() {
            @Override
            public void onSuccess(long costTime) {
                connectCode.set(-1);
            }

            @Override
            public void onFailure(int errCode, Throwable e, long costTime) {
                connectCode.set(errCode);
            }
        });
        assertTrue(dart.pumpUntil(() -> connectCode.get() != 0));
        // A refused connect is reported as 2002.
        assertEquals(2002, connectCode.get());

        List<Integer> codes = new ArrayList<>();
        // Not connected: the send fails at once; the ping's one-second timeout then finds it done.
        connection.ping(64, 1, new PingListener() {
            @Override
            public void onSuccess(PingReport report) {
                // A success adds 0, which makes the list assertion fail.
                codes.add(0);
            }

            @Override
            public void onFailure(int errorCode, String errorMsg, Throwable throwable, PingReport report) {
                synchronized (codes) {
                    codes.add(errorCode);
                }
            }
        });
        // 1500 ms covers the one-second ping timeout with margin, so a second report from the
        // timeout would show up in the list.
        dart.pump(1500);
        // Exactly one failure, carrying the send's 2002.
        assertEquals(List.of(2002), codes);
        connection.close();
    }

    @Test
    public void aDialWithNoUidGetsThroughTheHandshake() throws Exception {
        Dart dart = Dart.startApp();
        // Copies the key from the app's assets into the gateway key store before the dial, so the
        // handshake can be built.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("rsa_public_key.pem")) {
            Dart.storeGatewayKey(in);
        }
        // A separate backend on a free port, stopped at the end, so this dial does not touch the
        // shared backend's radar.
        Backend own = Backend.start(0);
        TcpPingConnection connection = new TcpPingConnection(RuntimeEnvironment.getApplication(), "127.0.0.1", own.radar.tcpPort(), 7777, 1);
        // -2 marks "no callback yet", because 0 is what success stores here.
        AtomicInteger connectCode = new AtomicInteger(-2);
        // No uid yet: the dial's session id is 0; the handshake waits the read timeout all the same.
        connection.send(0, new PingCallback() {
            @Override
            public void onSuccess(long costTime) {
                connectCode.set(0);
            }

            @Override
            public void onFailure(int errCode, Throwable e, long costTime) {
                connectCode.set(errCode);
            }
        });
        assertTrue(dart.pumpUntil(() -> connectCode.get() != -2));
        assertEquals(0, connectCode.get());
        connection.close();
        own.stop();
    }

    @Test
    public void aHandshakeWithoutAUsableKeyFailsTheDialWith2003() throws Exception {
        Backend backend = Backend.shared();
        Dart dart = Dart.startApp();
        Application app = RuntimeEnvironment.getApplication();
        Map<String, Object> init = new HashMap<>();
        // The tracker is inited so the radar's result can be uploaded, here to the backend's
        // CLIENT_LOG_UPLOAD URL.
        init.put("uploadUrl", backend.url("CLIENT_LOG_UPLOAD"));
        assertEquals(true, dart.call("inke_data_analytics", "init", init).value());
        // The radar gets the application context before the task runs.
        LuBanRadar.getInstance().context = app;

        ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
        // The address list holds one host:port entry, the shared backend's radar port.
        TcpPingConfig config = new TcpPingConfig(true, 1, 1, 64, 7777,
                new ArrayList<>(List.of("127.0.0.1:" + backend.radar.tcpPort())));
        AtomicReference<String> end = new AtomicReference<>();
        // The callback records which way the task ended: complete, or interrupted with its
        // message.
        new TcpPingDetectTask(config, "rules", scheduler).execute("1", new DetectCallback() {
            @Override
            public void onInterrupted(String msg) {
                end.set("interrupted: " + msg);
            }

            @Override
            public void onComplete() {
                end.set("complete");
            }
        });
        // Waits both for the task to end and for its result to be uploaded.
        assertTrue(dart.pumpUntil(() -> end.get() != null && !backend.tracker.events("luban_radar").isEmpty()));
        assertEquals("complete", end.get());
        TrackerInbox.Event event = backend.tracker.events("luban_radar").get(0);
        @SuppressWarnings("unchecked")
        Map<String, Object> info = (Map<String, Object>) ((Map<String, Object>) event.event).get("md_einfo");
        assertEquals("tcpping", info.get("mode"));
        // resp_code is read as a Number and compared as a long, since its decoded numeric type is
        // not fixed by the test.
        assertEquals(2003L, ((Number) info.get("resp_code")).longValue());
        // An empty TCP log shows the radar server received nothing, since the handshake could not
        // be built.
        assertTrue(backend.radar.tcpLog().isEmpty());
        // Stops the task's scheduler thread after the test.
        scheduler.shutdownNow();
    }
}
