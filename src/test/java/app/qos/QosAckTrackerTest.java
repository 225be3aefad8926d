/*
 * Drives QosAckTracker over a real ConnectionChannel whose transport only records packets, with
 * the client config's ackInterval set to one second. One helper builds parsed QoS pushes from a
 * header of level, message id and link sequence, and another polls a condition. The test feeds
 * pushes and checks that nothing is sent before the interval ends. It then reads the single ack
 * packet's command, sequence list, level and user id, and repeats the check for a later interval.
 */
package app.qos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.callback2.AckCallback;
import app.callback2.AckCallbacks;
import app.channel2.Channel2;
import app.config.AppEnv;
import app.config.ClientConfig;
import app.connection.ConnectionChannel;
import app.events2.EventListener2;
import app.message.CallbackHolder;
import app.net.address.HostAddress;
import app.net.address.HostAddressV4;
import app.pipeline.ChannelPipeline2;
import app.protocol2.CommandIds;
import channel.ChannelMessageListener;
import conn.codec.ConnPacket;
import qos.QosMsgProtocol;
import tech.fenmeria.comm.conn.core.uint.UInt16;
import unsigned.UInt32;
import unsigned.UInt64;

/**
 * A pushed QoS message is acknowledged by its link sequence: the sequences of one QoS level that
 * arrive within ackInterval seconds go out together in one 0x4015 packet when the interval ends.
 */
@RunWith(RobolectricTestRunner.class)
public class QosAckTrackerTest {

    /** The transport under the channel: keeps what the channel sends. */
    static class RecordingTransport implements Channel2<ConnPacket> {
        final List<ConnPacket> sent = new CopyOnWriteArrayList<>();
        final HostAddress address = new HostAddressV4("127.0.0.1", 9, 0);

        public Session open(Listener2 l) { return null; }
        public void addListener2(ChannelMessageListener<ConnPacket> l) { }
        /**
         * Each send is kept and its callback is told of success at once, so sends complete with no
         * network behind them.
         */
        public void onMessage(ConnPacket p, AckCallback cb) { sent.add(p); AckCallbacks.notifySuccess(cb); }
        public void close() { }
        public void start() { }
        public void setDecoder(ChannelPipeline2<byte[], ConnPacket> p) { }
        /**
         * Routes deliveries through onMessage, so packets that arrive either way land in sent.
         */
        public void deliver(ConnPacket p, AckCallback cb) { onMessage(p, cb); }
        public void addObserver(EventListener2 l) { }
        public HostAddress getAddress() { return address; }
        public String getId() { return "tcp-test"; }
        public String getType() { return "tcp"; }
        public void flush() { }
        public boolean isActive() { return true; }
    }

    RecordingTransport transport;
    ConnectionChannel channel;

    @Before
    public void setUp() {
        AppEnv.getInstance().setContext(RuntimeEnvironment.getApplication());
        ClientConfig config = new ClientConfig();
        // One second, so the interval's flush comes well inside the five-second wait of within().
        config.ackInterval = 1;
        config.handshakeTimeoutMs = 10_000;
        config.loginTimeoutMs = 10_000;
        AppEnv.getInstance().setConfig(config);
        transport = new RecordingTransport();
        // The 77 passed here is the user id that the ack header must carry as long-uid.
        channel = new ConnectionChannel(transport, UInt16.valueOf(1), UInt64.fromLong(77), UInt32.fromLong(5),
                new CallbackHolder.DefaultCallback());
    }

    /**
     * Builds a push as the server would frame it: push(1, 11) gives qos-level 1, qos-msgid "m11"
     * and link-seq 11 before QosMsgProtocol parses it.
     */
    static QosMsgProtocol push(int level, long linkSeq) throws Exception {
        ConnPacket p = new ConnPacket();
        p.setHeaderJson(new JSONObject().put("qos-level", level).put("qos-msgid", "m" + linkSeq).put("link-seq", linkSeq));
        return QosMsgProtocol.parse(p);
    }

    /** Waits up to five seconds for the condition. */
    static boolean within(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        // Checks every 20 ms; a false return makes the caller's assertTrue fail rather than hang.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    @Test
    public void sequencesOfOneIntervalAreAckedTogetherWhenItEnds() throws Exception {
        QosAckTracker tracker = new QosAckTracker(channel, 1);
        // Level-1 pushes are taken for acking and handleAck returns true; the level-2 push below
        // returns false, and its sequence 13 never appears in the ack.
        assertTrue(tracker.handleAck(push(1, 11)));
        assertTrue(tracker.handleAck(push(1, 12)));
        assertEquals(false, tracker.handleAck(push(2, 13)));
        // No packet yet: acks wait for the interval to end instead of going out per push.
        assertEquals(0, transport.sent.size());

        assertTrue(within(() -> transport.sent.size() == 1));
        ConnPacket ack = transport.sent.get(0);
        assertEquals(CommandIds.cmdDelete, ack.cmd);
        JSONObject body = ack.getBodyJson().getJSONObject("bus_buf");
        // Both level-1 sequences share one packet, in arrival order.
        assertEquals("[11,12]", body.getJSONArray("seq").toString());
        assertEquals(1, ack.getHeaderJson().getInt("qos-level"));
        assertEquals(77, ack.getHeaderJson().getLong("long-uid"));

        // Nothing new: the next interval sends nothing; a new sequence goes out at its end.
        Thread.sleep(1200);
        assertEquals(1, transport.sent.size());
        tracker.handleAck(push(1, 14));
        assertTrue(within(() -> transport.sent.size() == 2));
        // Only 14: sequences already acked are not sent again.
        assertEquals("[14]", transport.sent.get(1).getBodyJson().getJSONObject("bus_buf").getJSONArray("seq").toString());
        tracker.cancel();
    }
}
