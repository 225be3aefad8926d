/*
 * Turns channel callbacks and bus objects into tracker events and sends each one through a single
 * EventSender built over an EventFilter and a FlagAssigner tied to the connection manager.
 * Handshake and login results arrive through paired callbacks that share one report method per
 * kind, and the result object itself decides success or failure. Heartbeats and decrypt or unzip
 * failures arrive as plain objects through onEvent and are told apart by their runtime type. Each
 * event gets the current connection state and a fresh snapshot of SolmeVanMonitor's scores; the
 * remaining connect callbacks go to shared default handlers.
 */
package app.conn.report;

import java.util.ArrayList;
import java.util.List;

import app.comm.ConnectionManager;
import app.conn.handshake2.HandshakeResultEvent;
import app.connection.ConnectionChannel;
import app.event.failure.DecryptFailEvent;
import app.event.failure.UnzipFailedEvent;
import app.events.LoginResultEvent;
import app.events2.EventHelper;
import app.heartbeat2.HeartbeatEvent;
import app.net.address.HostAddress;
import app.net.connect.ConnectCancel;
import app.net.connect.ConnectFail;
import app.net.connect.ConnectSuccess;
import app.net.event.ConnectEventDefaults;
import app.net.event.ConnectEventListener;
import app.netevent.EventFilter;
import app.netevent.EventSender;
import app.netevent.FlagAssigner;
import app.tracker.event.ConnBreakEvent;
import app.tracker.event.ConnRttEvent;
import app.tracker.event.HandshakeEvent;
import app.tracker.event.LoginEvent;
import app.tracker.event.ParseFailEvent;
import conn.codec.ConnPacket;
import solmevan.SolmeVanMonitor;
import network.rtt.SolmeVanReport;
import records.FailureRecord;
import records.RequestRecord;
import records.ResponseRecord;

/**
 * The channel-level quality events of the long connection, sent through the same filtered
 * EventSender as ConnReporter's connect events: the handshake and login results (success and
 * failure), a channel that closes, each heartbeat's round trip, and packets that fail to decrypt
 * or unzip. Registered on every channel through ClientConfig.connectListeners.
 */
public class PushEventListener implements ConnectEventListener {

    /**
     * Read by activeTypes for the live channels; also handed to the sender's FlagAssigner.
     */
    public final ConnectionManager manager;
    /**
     * The one sender for every event here; each send also passes a type string taken from the
     * source record.
     */
    public final EventSender reporter;

    public PushEventListener(ConnectionManager manager) {
        this.manager = manager;
        this.reporter = new EventSender(new EventFilter(), new FlagAssigner(manager));
    }

    /** Handshake success. */
    @Override
    public void onResponseEnd(HandshakeResultEvent event) {
        // Success and failure both go through reportHandshake, which reads stat and cause from
        // event.success rather than from which callback fired.
        reportHandshake(event);
    }

    /** Handshake failure. */
    @Override
    public void onResponseStart(HandshakeResultEvent event) {
        reportHandshake(event);
    }

    /** Login success. */
    @Override
    public void onRequestEnd(LoginResultEvent event) {
        // As with handshakes, reportLogin takes success from the event, so both login callbacks
        // share it.
        reportLogin(event);
    }

    /** Login failure. */
    @Override
    public void onRequestStart(LoginResultEvent event) {
        reportLogin(event);
    }

    /** The channel closed: its close code and cause. */
    @Override
    public void onError(RequestRecord record) {
        // A null address leaves host and port empty instead of failing.
        final HostAddress address = record.address;
        final ConnBreakEvent event = new ConnBreakEvent();
        event.host = address == null ? "" : address.ip;
        event.port = address == null ? "" : ConnStatUtils.intToString(address.port);
        // The cause joins elapsed and uri; for example, elapsed 350 and uri "reset" give "350:
        // reset".
        event.cause = record.elapsed + ": " + record.uri;
        event.conn_state = ConnStatUtils.connState();
        event.active = activeTypes();
        fillQuality(event);
        // Here record.reason, not a channel type, goes with the event on send.
        reporter.send(event, record.reason);
    }

    @Override
    public void onEvent(Object object) {
        // The branches test the runtime class in order; objects of any other type are ignored.
        if (object instanceof HeartbeatEvent) {
            final HeartbeatEvent heartbeat = (HeartbeatEvent) object;
            final ConnRttEvent event = new ConnRttEvent();
            // Heartbeats fill the quality fields inline, since ConnRttEvent has no fillQuality
            // overload here.
            event.rtt = ConnStatUtils.longToString(heartbeat.rttMillis);
            final SolmeVanReport quality = SolmeVanMonitor.getInstance().getQualityReport();
            event.net_status = quality.getSolmeVan();
            event.net_score = String.valueOf(quality.delayScore);
            event.stability_score = String.valueOf(quality.stabilityScore);
            event.wait_score = String.valueOf(SolmeVanMonitor.getInstance().getWaitScore());
            reporter.send(event, heartbeat.type);
        } else if (object instanceof DecryptFailEvent) {
            final DecryptFailEvent failure = (DecryptFailEvent) object;
            // Both failure kinds map the same way: message is the packet, info becomes host and
            // extra becomes port.
            reportParseFail(failure.message, failure.cause, failure.type, failure.info, failure.extra);
        } else if (object instanceof UnzipFailedEvent) {
            final UnzipFailedEvent failure = (UnzipFailedEvent) object;
            reportParseFail(failure.message, failure.cause, failure.type, failure.info, failure.extra);
        }
    }

    public final void reportHandshake(HandshakeResultEvent result) {
        final HandshakeEvent event = new HandshakeEvent();
        // stat is "0" on success and "1" on failure; cause stays empty on success and carries the
        // detail otherwise.
        event.stat = result.success ? "0" : "1";
        event.host = result.address == null ? "" : result.address.ip;
        event.port = result.address == null ? "" : ConnStatUtils.intToString(result.address.port);
        event.cost = ConnStatUtils.longToString(result.cost);
        event.cause = result.success ? "" : result.detail;
        event.conn_state = ConnStatUtils.connState();
        // Reports the address's createTime, and stays empty when no address came.
        event.address_refresh_time = result.address == null ? "" : ConnStatUtils.longToString(result.address.createTime);
        event.active = activeTypes();
        fillQuality(event);
        reporter.send(event, result.type);
    }

    public final void reportLogin(LoginResultEvent result) {
        final LoginEvent event = new LoginEvent();
        event.stat = result.success ? "0" : "1";
        event.host = result.address == null ? "" : result.address.ip;
        event.port = result.address == null ? "" : ConnStatUtils.intToString(result.address.port);
        event.cost = ConnStatUtils.longToString(result.cost);
        // Unlike the handshake, the failure cause comes from result.text.
        event.cause = result.success ? "" : result.text;
        event.conn_state = ConnStatUtils.connState();
        event.address_refresh_time = result.address == null ? "" : ConnStatUtils.longToString(result.address.createTime);
        event.active = activeTypes();
        fillQuality(event);
        reporter.send(event, result.type);
    }

    public final void reportParseFail(ConnPacket packet, Throwable cause, String type, String host, String port) {
        final ParseFailEvent event = new ParseFailEvent();
        event.host = host;
        event.port = port;
        // Without a packet, the header fields keep whatever ParseFailEvent starts with. With one,
        // each field is checked for null on its own, so a partly read packet still reports what it
        // has.
        if (packet != null) {
            // cmd and rescode go through formatResCode, while seq, version and body length go
            // through intToString.
            event.cmd = packet.cmd == null ? "" : ConnStatUtils.formatResCode(packet.cmd);
            event.seq = packet.seq == null ? "" : ConnStatUtils.intToString(packet.seq.getValue());
            event.version = packet.version == null ? "" : ConnStatUtils.intToString(packet.version.getValue());
            event.rescode = packet.resCode == null ? "" : ConnStatUtils.formatResCode(packet.resCode);
            event.body_len = packet.bodyLength == null ? "" : ConnStatUtils.intToString(packet.bodyLength.getValue());
        }
        // Unlike the other events, parse failures carry no list of active channel types.
        event.cause = ConnStatUtils.describeError(cause);
        event.conn_state = ConnStatUtils.connState();
        final SolmeVanReport quality = SolmeVanMonitor.getInstance().getQualityReport();
        event.net_status = quality.getSolmeVan();
        event.net_score = String.valueOf(quality.delayScore);
        event.stability_score = String.valueOf(quality.stabilityScore);
        event.wait_score = String.valueOf(SolmeVanMonitor.getInstance().getWaitScore());
        reporter.send(event, type);
    }

    /** The types of the live channels, one entry each, as ConnReporter lists them. */
    public final List<String> activeTypes() {
        final List<String> active = new ArrayList<>();
        // Order follows getConnections; null slots are skipped rather than reported.
        for (ConnectionChannel channel : ConnStatUtils.getConnections(manager)) {
            if (channel != null) {
                active.add(channel.getType());
            }
        }
        return active;
    }

    /**
     * Takes a new quality report and asks the monitor again for the wait score, so the values are
     * those at the moment of the call; the three overloads differ only in the event type they
     * fill.
     */
    public final void fillQuality(HandshakeEvent event) {
        final SolmeVanReport quality = SolmeVanMonitor.getInstance().getQualityReport();
        event.net_status = quality.getSolmeVan();
        event.net_score = String.valueOf(quality.delayScore);
        event.stability_score = String.valueOf(quality.stabilityScore);
        event.wait_score = String.valueOf(SolmeVanMonitor.getInstance().getWaitScore());
    }

    public final void fillQuality(LoginEvent event) {
        final SolmeVanReport quality = SolmeVanMonitor.getInstance().getQualityReport();
        event.net_status = quality.getSolmeVan();
        event.net_score = String.valueOf(quality.delayScore);
        event.stability_score = String.valueOf(quality.stabilityScore);
        event.wait_score = String.valueOf(SolmeVanMonitor.getInstance().getWaitScore());
    }

    public final void fillQuality(ConnBreakEvent event) {
        final SolmeVanReport quality = SolmeVanMonitor.getInstance().getQualityReport();
        event.net_status = quality.getSolmeVan();
        event.net_score = String.valueOf(quality.delayScore);
        event.stability_score = String.valueOf(quality.stabilityScore);
        event.wait_score = String.valueOf(SolmeVanMonitor.getInstance().getWaitScore());
    }

    @Override
    public void onReport(FailureRecord record) {
        // The remaining callbacks pass this listener to shared default handlers and add nothing of
        // their own.
        EventHelper.sendReport(this, record);
    }

    @Override
    public void onState(ResponseRecord record) {
        EventHelper.sendState(this, record);
    }

    @Override
    public void onConnectStart(HostAddress address) {
        ConnectEventDefaults.onConnectStart(this, address);
    }

    @Override
    public void onConnectSuccess(ConnectSuccess success) {
        ConnectEventDefaults.onConnectSuccess(this, success);
    }

    @Override
    public void onConnectFail(ConnectFail fail) {
        ConnectEventDefaults.onConnectFail(this, fail);
    }

    @Override
    public void onConnectionAcquired(long cost, HostAddress address) {
        ConnectEventDefaults.onConnectionAcquired(this, cost, address);
    }

    @Override
    public void onConnectionReleased(long cost, HostAddress address) {
        ConnectEventDefaults.onConnectionReleased(this, cost, address);
    }

    @Override
    public void onConnectionIdle(long cost, HostAddress address) {
        ConnectEventDefaults.onConnectionIdle(this, cost, address);
    }

    @Override
    public void onConnectCancel(ConnectCancel cancel) {
        ConnectEventDefaults.onConnectCancel(this, cancel);
    }
}
