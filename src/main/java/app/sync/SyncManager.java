/*
 * A packet filter that checks QoS acknowledgements against two QosAckTracker lanes built on the
 * same connection channel. apply parses each ConnPacket. Packets that are not QoS pass through
 * unchanged, and an ack accepted by a lane is replaced by what the publisher returns. The
 * constructor also registers a connect-event listener on the channel. It clears both lanes'
 * pending entries when a connect starts, cancels both on error, and passes every other event to
 * the shared default handlers.
 */
package app.sync;

import app.conn.handshake2.HandshakeResultEvent;
import app.connection.ConnectionChannel;
import app.events.LoginResultEvent;
import app.events2.EventHelper;
import app.filter2.Filter;
import app.net.address.HostAddress;
import app.net.connect.ConnectCancel;
import app.net.connect.ConnectFail;
import app.net.connect.ConnectSuccess;
import app.net.event.ConnectEventDefaults;
import app.net.event.ConnectEventListener;
import app.qos.QosAckTracker;
import app.qos2.QosPublisher;
import records.FailureRecord;
import records.RequestRecord;
import records.ResponseRecord;
import conn.codec.ConnPacket;
import qos.QosMsgProtocol;

public class SyncManager implements Filter<ConnPacket> {
    /**
     * The two trackers differ only in the constructor argument, 1L or 2L.
     */
    public final QosAckTracker firstLane;
    public final QosAckTracker secondLane;
    public final QosPublisher statistics = new QosPublisher();

    public ConnPacket apply(ConnPacket connPacket) {
        QosMsgProtocol parse = QosMsgProtocol.parse(connPacket);
        if (parse == null) {
            return connPacket;
        }
        // Only packets handled by one of the lanes are published; others pass through unchanged
        if (this.firstLane.handleAck(parse) || this.secondLane.handleAck(parse)) {
            // The packet returned downstream is whatever publish produces, not necessarily the one
            // passed in.
            return this.statistics.publish(parse);
        }
        return connPacket;
    }

    public SyncManager(ConnectionChannel connectionChannel) {
        // Both lanes are assigned before addInterceptor, so any event that reaches the listener
        // finds them already set.
        this.firstLane = new QosAckTracker(connectionChannel, 1L);
        QosAckTracker qosAckTracker = new QosAckTracker(connectionChannel, 2L);
        this.secondLane = qosAckTracker;
        // Only onConnectStart and onError act on the lanes. Every other callback delegates to
        // ConnectEventDefaults or EventHelper, passing this listener as the source.
        connectionChannel.addInterceptor(new ConnectEventListener() {

            @Override
            public void onRequestStart(LoginResultEvent loginResultEvent) {
                ConnectEventDefaults.onRequestStart(this, loginResultEvent);
            }

            @Override
            public void onRequestEnd(LoginResultEvent loginResultEvent) {
                ConnectEventDefaults.onRequestEnd(this, loginResultEvent);
            }

            @Override
            public void onResponseStart(HandshakeResultEvent handshakeResultEvent) {
                ConnectEventDefaults.onResponseStart(this, handshakeResultEvent);
            }

            @Override
            public void onResponseEnd(HandshakeResultEvent handshakeResultEvent) {
                ConnectEventDefaults.onResponseEnd(this, handshakeResultEvent);
            }

            @Override
            public void onConnectSuccess(ConnectSuccess connectSuccess) {
                ConnectEventDefaults.onConnectSuccess(this, connectSuccess);
            }

            @Override
            public void onConnectFail(ConnectFail connectFail) {
                ConnectEventDefaults.onConnectFail(this, connectFail);
            }

            @Override
            public void onConnectCancel(ConnectCancel connectCancel) {
                ConnectEventDefaults.onConnectCancel(this, connectCancel);
            }

            @Override
            public void onConnectionAcquired(long j, HostAddress hostAddress) {
                ConnectEventDefaults.onConnectionAcquired(this, j, hostAddress);
            }

            @Override
            public void onConnectionReleased(long j, HostAddress hostAddress) {
                ConnectEventDefaults.onConnectionReleased(this, j, hostAddress);
            }

            @Override
            public void onConnectionIdle(long j, HostAddress hostAddress) {
                ConnectEventDefaults.onConnectionIdle(this, j, hostAddress);
            }

            @Override
            public void onConnectStart(HostAddress address) {
                // Clearing happens at the start of every connect attempt, so pending entries from
                // an earlier connection do not carry over into the new one.
                SyncManager.this.firstLane.clearPending();
                SyncManager.this.secondLane.clearPending();
            }


            @Override
            public void onError(RequestRecord record) {
                // An error cancels both lanes, the first lane before the second.
                SyncManager.this.firstLane.cancel();
                SyncManager.this.secondLane.cancel();
            }

            @Override
            public void onState(ResponseRecord opt) {
                EventHelper.sendState(this, opt);
            }

            @Override
            public void onReport(FailureRecord memo) {
                EventHelper.sendReport(this, memo);
            }

            @Override
            public void onEvent(Object obj) {
                EventHelper.sendEvent(this, obj);
            }
        });
    }

    /**
     * Static, so it clears the QosPublisher cache for every SyncManager rather than for one
     * instance.
     */
    public static void resetStatistics() {
        QosPublisher.clearCache();
    }
}
