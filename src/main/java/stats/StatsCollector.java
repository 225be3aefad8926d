/*
 * Records the cost of the latest successful connect, handshake and login from a TCP ping client's
 * connection events, and copies them with the caller's request cost and packet size into ping
 * data. Register before the client connects, and reset between pings, because failures, timeouts
 * and cancels leave earlier values in place.
 */
package stats;

import app.connection3.ConnectionStateListener;

import inke.protocol.ProtocolPacket;

import ping.PingReport;
import tcpping.TcpPingClient;

/**
 * Collects a TCP ping's step costs (ms) from its connection's state events: the connect, the
 * handshake and the login; buildStats adds the ping's own cost and size.
 */
public class StatsCollector implements ConnectionStateListener {

    /**
     * Volatile because the connection's callbacks write these while buildStats may read them on
     * another thread.
     */
    public volatile long connectCost;
    public volatile long handshakeCost;
    public volatile long loginCost;

    public void register(TcpPingClient client) {
        client.addInboundHandler(this);
    }

    public PingReport.PingData buildStats(long packetSize, long requestCost) {
        PingReport.PingData data = new PingReport.PingData();
        // A step that never succeeded reads 0 after reset, or the previous ping's cost if reset
        // was skipped.
        data.tcpConnectCost = connectCost;
        data.tcpHandshakeCost = handshakeCost;
        data.tcpLoginCost = loginCost;
        data.tcpRequestCost = requestCost;
        data.packetSize = packetSize;
        return data;
    }

    /**
     * Clears only the three step costs, since the request cost and size come in with each
     * buildStats call.
     */
    public void reset() {
        connectCost = 0;
        handshakeCost = 0;
        loginCost = 0;
    }

    @Override
    public void onConnectSuccess(String host, int port, long cost) {
        connectCost = cost;
    }

    @Override
    public void onHandshakeSuccess(long uid, long cost) {
        handshakeCost = cost;
    }

    @Override
    public void onLoginSuccess(long cost) {
        loginCost = cost;
    }

    /**
     * The other events carry nothing this collector keeps, so they are left empty.
     */
    @Override
    public void onUserEvent(Object evt) {
    }

    @Override
    public void onExceptionCaught(Throwable cause) {
    }

    @Override
    public void onHandshakeStart(long uid) {
    }

    @Override
    public void onChannelRead(ProtocolPacket msg) {
    }

    @Override
    public void onConnectTimeout(Throwable error, long cost) {
    }

    @Override
    public void onHandshakeFailed(long uid, long cost) {
    }

    @Override
    public void onConnectStart(String host, int port) {
    }

    @Override
    public void onLoginFailed(long cost) {
    }

    @Override
    public void onChannelActive() {
    }

    @Override
    public void onChannelInactive() {
    }

    @Override
    public void onConnectCanceled(String host, int port, long cost) {
    }

    @Override
    public void onHandshakeCancel(long uid, long cost) {
    }

    @Override
    public void onLoginStart() {
    }

    @Override
    public void onLoginCancel(long cost) {
    }

    @Override
    public void onConnectFailed(Throwable error, long cost) {
    }

    @Override
    public void onHandshakeTimeout(long cost) {
    }

    @Override
    public void onLoginTimeout(long cost) {
    }
}
