/*
 * Turns connection, subscribe, push-ack and config-refresh events into tracker records. Connect
 * and subscribe results become ConnectEvent, SubscribeEvent or UnsubscribeEvent records. Each
 * record is stamped with the current network state; connect records also get the open channel
 * types and network quality scores. These records are handed to the EventSender together with a
 * channel type label. Push-ack callbacks and the config-refresh and backup-fetch reports skip the
 * sender and go straight to IKTracker. onEvent dispatches generic events by their runtime class,
 * and the remaining listener callbacks pass their arguments unchanged to ConnStateNotifier with
 * this reporter as the source.
 */
package app.conn.report;

import android.text.TextUtils;

import app.comm.ConnectionManager;
import app.conn.handshake2.HandshakeResultEvent;
import app.connection.ConnectionChannel;
import app.connstate.ConnStateListener;
import app.connstate.ConnStateNotifier;
import app.event.subscribe.HttpBackMsgCountEvent;
import app.event.subscribe.SubscribeResultEvent;
import app.events.LoginResultEvent;
import app.model2.DeviceInfoRecord;
import app.net.address.HostAddress;
import app.net.connect.AddressBatch;
import app.net.connect.ConnectFail;
import app.net.connect.ConnectFailureBatch;
import app.net.connect.ConnectReport;
import app.net.connect.ConnectSuccess;
import app.netevent.EventFilter;
import app.netevent.EventSender;
import app.netevent.FlagAssigner;
import app.push2.PushAckListener;
import app.tracker.IKTracker;
import app.tracker.event.BackupQualityEvent;
import app.tracker.event.ConfigRefreshFailedEvent;
import app.tracker.event.ConnectEvent;
import app.tracker.event.SubscribeEvent;
import app.tracker.event.TaskFailure;
import app.tracker.event.TaskUid;
import app.tracker.event.TaskUidInfo;
import app.tracker.event.UnsubscribeEvent;
import app.util.AppContext;
import conn.codec.ConnPacket;
import solmevan.SolmeVanMonitor;
import network.rtt.SolmeVanReport;
import network.rtt.TcpRttReport;
import scheduling.TimeoutEvent;
import subscribe.SubscribeParams;
import tech.fenmeria.comm.conn.core.InkeConnException;
import tech.fenmeria.comm.conn.core.uint.UInt16;

import java.util.ArrayList;
import java.util.List;

public class ConnReporter implements ConnStateListener, PushAckListener {

    /**
     * Filtering sender for connection and subscribe records; each send is keyed by a channel type
     * string.
     */
    public final EventSender reporter;
    /**
     * Gives access to the live client, whose open channels are listed in connect records.
     */
    public final ConnectionManager manager;

    public ConnReporter(final ConnectionManager manager) {
        // Connection and subscribe events go through this sender, which filters them and assigns
        // flags using the same manager; push-ack and config events bypass it and go straight to
        // IKTracker.
        this.reporter = new EventSender(new EventFilter(), new FlagAssigner(manager));
        this.manager = manager;
    }

    /**
     * Branches are tested in order, and an object of any other class is ignored.
     */
    @Override
    public void onEvent(final Object event) {
        if (event instanceof DeviceInfoRecord) {
            reportFailure((DeviceInfoRecord) event);
        } else if (event instanceof HttpBackMsgCountEvent) {
            reportBackupCa((HttpBackMsgCountEvent) event);
        } else if (event instanceof SubscribeResultEvent) {
            reportHandshake((SubscribeResultEvent) event);
        } else if (event instanceof TimeoutEvent) {
            final TimeoutEvent e = (TimeoutEvent) event;
            final int code = e.code;
            final String type = e.type;
            final HostAddress address = e.address;
            // Timeout code 2 is reported as a failed subscribe and code 3 as a failed unsubscribe;
            // any other code produces no record.
            if (code == 2) {
                reportTimeout(type, address);
            } else if (code == 3) {
                reportTimeoutAlt(type, address);
            }
        }
    }

    @Override
    public void onPayload(final ConnectFailureBatch set) {
        List<ConnectFail> parts = set.failures;
        if (parts == null || parts.isEmpty()) {
            return;
        }

        // A null or empty batch was already dropped above. The first failure becomes the main
        // record and the rest become other_failed_addrs; for three failures, head is index 0 and
        // tail holds indices 1 and 2.
        final ConnectFail head = parts.get(0);
        final HostAddress address = head.address;

        final int total = parts.size();
        List<ConnectFail> tail = null;
        if (total > 1) {
            // subList gives a view backed by parts rather than a copy, so parts must not change
            // while the event is built.
            tail = parts.subList(1, total);
        }
        // An invalid-address cause or the shared empty address on the head drops the whole batch,
        // whatever the tail holds.
        if (head.cause instanceof InkeConnException.InvalidConnAddressException
                || HostAddress.emptyAddress.equals(address)) {
            return;
        }
        // Nothing is reported when every attempt failed only for lack of network
        if (head.cause instanceof InkeConnException.NoNetWorkException) {
            // Null tail entries do not count as another failure, so a no-network head followed
            // only by nulls is still skipped.
            boolean hasOtherFailure = false;
            if (tail != null) {
                for (final ConnectFail part : tail) {
                    if (part != null && !(part.cause instanceof InkeConnException.NoNetWorkException)) {
                        hasOtherFailure = true;
                        break;
                    }
                }
            }
            if (!hasOtherFailure) {
                return;
            }
        }

        final ConnectEvent event = new ConnectEvent();

        // stat "1" marks a failed connect; onError uses "0" for its records.
        event.stat = "1";
        event.host = address.ip;
        // Port, cost and refresh time are plain decimal strings; cause is the error's class name
        // and message, or "unknown" for a null cause.
        event.port = ConnStatUtils.intToString(address.port);
        event.cost = ConnStatUtils.longToString(head.cost);
        event.cause = ConnStatUtils.describeError(head.cause);
        // conn_state is "1" when the network is available and "0" when it is not, read at the
        // moment the record is built.
        event.conn_state = ConnStatUtils.connState();

        event.address_refresh_time = ConnStatUtils.longToString(address.createTime);

        if (tail != null) {
            for (final ConnectFail part : tail) {
                final HostAddress other = part.address;
                final ConnectEvent.FailedAddress f = new ConnectEvent.FailedAddress();
                f.host = other.ip;
                f.port = ConnStatUtils.intToString(other.port);
                f.address_refresh_time = ConnStatUtils.longToString(other.createTime);
                f.cost = ConnStatUtils.longToString(part.cost);
                f.cause = ConnStatUtils.describeError(part.cause);

                event.other_failed_addrs.add(f);
            }
        }

        // Both connect paths set total_flag to "0" before sending.
        event.total_flag = "0";
        event.active = new ArrayList<>();
        // Channel types are read fresh from the manager, and null channels are skipped. With no
        // client or no connection state the list is empty, so active is empty too.
        List<ConnectionChannel> connList = ConnStatUtils.getConnections(manager);
        for (ConnectionChannel conn : connList) {
            if (conn != null) {
                event.active.add(conn.getType());
            }
        }
        // Quality scores are sampled at send time, so they describe the network now rather than
        // when the attempts ran.
        SolmeVanReport quality = SolmeVanMonitor.getInstance().getQualityReport();
        event.net_status = quality.getSolmeVan();
        event.net_score = String.valueOf(quality.delayScore);
        event.stability_score = String.valueOf(quality.stabilityScore);
        event.wait_score = String.valueOf(SolmeVanMonitor.getInstance().getWaitScore());

        // The head failure's type label tells the sender which channel the record belongs to.
        reporter.send(event, head.type);
    }

    @Override
    public void onAckSending(final long uid, final List<String> ids) {
        // One record covers every id because the ids are joined with commas: [a, b] becomes "a,b",
        // and an empty list gives an empty taskid.
        final TaskUidInfo info = new TaskUidInfo();
        info.uid = String.valueOf(uid);
        info.taskid = TextUtils.join(",", ids);

        // Tracked directly under the name push_link_arrive in the quality group, bypassing the
        // EventSender filter.
        IKTracker.getInstance().trackWithType(info, "push_link_arrive", "quality", false);
    }

    /**
     * Builds a stat "0" connect record from the report. The optional success part supplies host,
     * port, cost and refresh time; when it is absent, those fields are empty strings.
     */
    @Override
    public void onError(final ConnectReport report) {
        final ConnectSuccess success = report.success;
        final HostAddress address = success == null ? null : success.address;

        final ConnectEvent event = new ConnectEvent();
        event.stat = "0";
        event.host = address == null ? "" : address.ip;
        event.port = address == null ? "" : ConnStatUtils.intToString(address.port);
        event.cost = report.success == null ? "" : ConnStatUtils.longToString(report.success.cost);
        // A stat "0" record carries an empty cause.
        event.cause = "";
        event.conn_state = ConnStatUtils.connState();

        event.address_refresh_time = address != null
                ? ConnStatUtils.longToString(address.createTime)
                : "";

        // Every listed failure is attached as an other failed address; unlike onPayload, none of
        // them becomes the main record.
        if (report.failures != null) {
            for (final ConnectFail part : report.failures) {
                final ConnectEvent.FailedAddress f = new ConnectEvent.FailedAddress();
                final HostAddress other = part.address;
                f.host = other.ip;
                f.port = ConnStatUtils.intToString(other.port);
                f.address_refresh_time = ConnStatUtils.longToString(other.createTime);
                f.cost = ConnStatUtils.longToString(part.cost);
                f.cause = ConnStatUtils.describeError(part.cause);

                event.other_failed_addrs.add(f);
            }
        }

        event.total_flag = "0";
        event.active = new ArrayList<>();
        // The report's own label goes first in active, and the loop below skips channels of that
        // type so it appears once. For example, label "tcp" with open channels tcp and udp gives
        // [tcp, udp]. An empty label is not added.
        if (!TextUtils.isEmpty(report.label)) {
            event.active.add(report.label);
        }
        List<ConnectionChannel> connections = ConnStatUtils.getConnections(manager);
        for (final ConnectionChannel channel : connections) {
            if (channel != null && !channel.getType().equals(report.label)) {
                event.active.add(channel.getType());
            }
        }
        // Only a report with a success part adds its cost as a round-trip sample. This happens
        // before the quality report is read, so the new sample can count in the scores sent below.
        if (report.success != null) {
            SolmeVanMonitor.getInstance().addRttReport(new TcpRttReport(report.success.cost));
        }
        SolmeVanReport quality = SolmeVanMonitor.getInstance().getQualityReport();
        event.net_status = quality.getSolmeVan();
        event.net_score = String.valueOf(quality.delayScore);
        event.stability_score = String.valueOf(quality.stabilityScore);
        event.wait_score = String.valueOf(SolmeVanMonitor.getInstance().getWaitScore());

        // The report's label, not a channel type from the list, keys this send.
        reporter.send(event, report.label);
    }

    @Override
    public void onAckFinished(final long uid, final List<String> ids,
                              final int code, final Throwable error) {
        final TaskFailure t = new TaskFailure();
        t.uid = String.valueOf(uid);
        t.taskid = TextUtils.join(",", ids);
        t.stat = String.valueOf(code);
        // Code 0 counts as success and gets an empty cause. Any other code records the error's
        // class and message, or "unknown" when error is null.
        t.cause = code == 0 ? "" : ConnStatUtils.describeError(error);

        // Tracked directly as push_link_syn. stat carries the raw numeric code as a string.
        IKTracker.getInstance().trackWithType(t, "push_link_syn", "quality", false);
    }

    @Override
    public void onAckReceived(final long uid, final List<String> ids) {
        final TaskUid t = new TaskUid();
        t.uid = String.valueOf(uid);
        t.taskid = TextUtils.join(",", ids);

        // Same uid and comma-joined taskid shape as the other two ack records, tracked as
        // push_link_ack.
        IKTracker.getInstance().trackWithType(t, "push_link_ack", "quality", false);
    }

    public final void reportFailure(final DeviceInfoRecord record) {
        final int major = record.versionMajor;
        final int patch = record.versionPatch;
        final String text = record.versionName;
        final int minor = record.versionMinor;
        // The record's fields are copied under other names: versionName becomes failed_cause,
        // versionMinor becomes status_code and versionPatch becomes error_code. versionMajor only
        // steers failed_code.
        final ConfigRefreshFailedEvent event = new ConfigRefreshFailedEvent();
        event.failed_cause = text;
        event.status_code = minor;
        event.error_code = patch;
        // failed_code is chosen in priority order. No network gives 1000 whatever the record
        // holds. Next, versionMajor 1001, 1004 or 1005 gives 1001, and 1003 gives 1003. Next,
        // versionMinor 200 with versionPatch 0 gives 1003. Anything else gives 1002. For example,
        // major 1002, minor 200 and patch 0 with the network up yields 1003.
        if (!AppContext.isNetworkAvailable(true)) {
            event.failed_code = 1000;
        } else if (major == 1001 || major == 1004 || major == 1005) {
            event.failed_code = 1001;
        } else if (major == 1003) {
            event.failed_code = 1003;
        } else if (minor == 200 && patch == 0) {
            event.failed_code = 1003;
        } else {
            event.failed_code = 1002;
        }
        // Sent with the tracker's plain track call, unlike the other direct records here, which
        // name their type and group.
        IKTracker.getInstance().track(event);
    }

    public final void reportBackupCa(final HttpBackMsgCountEvent result) {
        final BackupQualityEvent event = new BackupQualityEvent();
        event.cost = String.valueOf(result.cost);
        // On success, code is the literal "200"; on failure, it holds the error message text
        // instead of a number.
        event.code = result.success ? "200" : result.errorMsg;
        event.conn_state = ConnStatUtils.connState();
        event.msg_count = String.valueOf(result.msgCount);

        IKTracker.getInstance().trackWithType(event, "link_ca_backup", "quality", false);
    }

    public final void reportHandshake(final SubscribeResultEvent result) {
        final UInt16 action = result.action;
        // A subscribe or a re-subscribe on a new channel, as Subscriber counts them; the rest are
        // unsubscribes.
        if (SubscribeParams.replyTypeFirst.equals(action) || SubscribeParams.replyTypeThird.equals(action)) {
            final SubscribeEvent event = new SubscribeEvent();
            // stat is "1" for failure and "0" for success. A failure's cause is the response code
            // in hex, so 255 becomes "0xff"; a success has an empty cause.
            event.stat = !result.success ? "1" : "0";
            event.host = result.host;
            event.port = result.port;
            event.cost = ConnStatUtils.longToString(result.cost);
            event.cause = !result.success ? ConnStatUtils.formatResCode(result.resCode) : "";
            event.conn_state = ConnStatUtils.connState();

            reporter.send(event, result.type);
        } else {
            // Same fields and formats as the subscribe branch; only the record type differs.
            final UnsubscribeEvent event = new UnsubscribeEvent();
            event.stat = !result.success ? "1" : "0";
            event.host = result.host;
            event.port = result.port;
            event.cost = ConnStatUtils.longToString(result.cost);
            event.cause = !result.success ? ConnStatUtils.formatResCode(result.resCode) : "";
            event.conn_state = ConnStatUtils.connState();

            reporter.send(event, result.type);
        }
    }

    public final void reportTimeout(final String type, final HostAddress address) {
        // A timed-out subscribe is reported as a failure with the fixed cost "10000" and cause
        // "timeout", not a measured time.
        final SubscribeEvent event = new SubscribeEvent();
        event.stat = "1";
        // address must not be null, because its ip and port are read directly.
        event.host = address.ip;
        event.port = ConnStatUtils.intToString(address.port);
        event.cost = "10000";
        event.cause = "timeout";
        event.conn_state = ConnStatUtils.connState();

        reporter.send(event, type);
    }

    public final void reportTimeoutAlt(final String type, final HostAddress address) {
        // Mirrors reportTimeout for the code 3 case, producing an unsubscribe record with the same
        // fixed cost and cause.
        final UnsubscribeEvent event = new UnsubscribeEvent();
        event.stat = "1";
        event.host = address.ip;
        event.port = ConnStatUtils.intToString(address.port);
        event.cost = "10000";
        event.cause = "timeout";
        event.conn_state = ConnStatUtils.connState();

        reporter.send(event, type);
    }

    /**
     * From here on the callbacks do no reporting; each passes its argument to a ConnStateNotifier
     * method along with this reporter.
     */
    @Override
    public void onRequest(LoginResultEvent event) {
        ConnStateNotifier.notifyHandshake(this, event);
    }

    @Override
    public void onDelay(long delay) {
        ConnStateNotifier.notifyDelay(this, delay);
    }

    @Override
    public void onAck(HandshakeResultEvent event) {
        ConnStateNotifier.notifyRequest(this, event);
    }

    @Override
    public void onMessage(ConnPacket packet) {
        ConnStateNotifier.notifyMessage(this, packet);
    }

    @Override
    public void onResponse(LoginResultEvent event) {
        ConnStateNotifier.notifyResult(this, event);
    }

    @Override
    public void onSendResult(HandshakeResultEvent event) {
        ConnStateNotifier.notifyAck(this, event);
    }

    @Override
    public void onStatus(AddressBatch batch) {
        ConnStateNotifier.notifyStatus(this, batch);
    }

    @Override
    public void onIdle() {
        ConnStateNotifier.notifyIdle(this);
    }

    @Override
    public void onDevicesFound(List list) {
        ConnStateNotifier.notifyDevices(this, list);
    }

    @Override
    public void onPacketsSent(ConnectSuccess success, List list) {
        ConnStateNotifier.notifyPacketsSent(this, success, list);
    }

    @Override
    public void onReady() {
        ConnStateNotifier.notifyReady(this);
    }

    @Override
    public void onConnected() {
        ConnStateNotifier.notifyConnected(this);
    }

    @Override
    public void onBatchReceived(List list) {
        ConnStateNotifier.notifyDeviceList(this, list);
    }

    @Override
    public void onTimeout(long timeout) {
        ConnStateNotifier.notifyTimeout(this, timeout);
    }

    @Override
    public void onDisconnected() {
        ConnStateNotifier.notifyDisconnected(this);
    }
}
