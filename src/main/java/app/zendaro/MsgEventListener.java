/*
 * Adapts connection callbacks for app listeners. Message packets are parsed with
 * CoreUtils.parseBusBuf, and each resulting JSONObject goes to every MessageFilter, which decides
 * by event name and ms types whether its listener sees it. Every other ConnStateListener callback
 * is forwarded to a static ConnStateNotifier method, with this as the source.
 */
package app.zendaro;

import app.connstate.ConnStateListener;
import app.connstate.ConnStateNotifier;
import app.events.LoginResultEvent;
import app.conn.handshake2.HandshakeResultEvent;
import app.net.connect.AddressBatch;
import app.net.connect.ConnectFailureBatch;
import app.net.connect.ConnectReport;
import app.net.connect.ConnectSuccess;
import app.util.CoreUtils;
import conn.codec.ConnPacket;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 消息监听器包装类
 */
public class MsgEventListener implements ConnStateListener {
    public final List<MessageFilter> filters = new CopyOnWriteArrayList<>();

    /**
     * Unlike MessageDispatcher, parsing and filtering run on the calling thread, with no executor
     * hop.
     */
    public final void processMessage(ConnPacket msg) {
        //通知监听从总线收到的消息封包
        CoreUtils.parseBusBuf(msg.getBodyJson(), this::dispatchToFilters);
    }

    /**
     * 分发到具备处理事件能力的filter
     *
     * @param packet 总线返回的消息封包
     */
    public final void dispatchToFilters(JSONObject packet) {
        // Event name and ms array are read once per packet and shared by all filters. A filter may
        // replace ms on the packet, but later filters still receive the original array held in
        // msgArr.
        String evt = getEventName(packet);
        JSONArray msgArr = packet.optJSONArray("ms");
        for (MessageFilter filter : filters) {
            filter.dispatch(evt, msgArr, packet);
        }
    }

    public static String getEventName(JSONObject json) {
        // The event name comes from b.ev, for example {"b":{"ev":"chat"}} gives chat. A missing b
        // gives "", and optString gives "" for a missing ev, so the result is never null.
        JSONObject braces = json.optJSONObject("b");
        if (braces == null) {
            return "";
        }
        return braces.optString("ev");
    }

    @Override
    public void onEvent(Object obj) {
        ConnStateNotifier.notifyObject(this, obj);
    }

    @Override
    public void onRequest(LoginResultEvent event) {
        // onRequest forwards to notifyHandshake. Several callbacks below also map to differently
        // named notifier methods: onAck to notifyRequest, onSendResult to notifyAck and
        // onBatchReceived to notifyDeviceList.
        ConnStateNotifier.notifyHandshake(this, event);
    }

    @Override
    public void onDelay(long cost) {
        ConnStateNotifier.notifyDelay(this, cost);
    }

    @Override
    public void onAck(HandshakeResultEvent handshakeResult) {
        ConnStateNotifier.notifyRequest(this, handshakeResult);
    }

    @Override
    public void onMessage(ConnPacket packet) {
        // Packets arriving here take the filter path through processMessage and dispatchToFilters.
        processMessage(packet);
    }

    @Override
    public void onResponse(LoginResultEvent handshakeResult) {
        ConnStateNotifier.notifyResult(this, handshakeResult);
    }

    @Override
    public void onSendResult(HandshakeResultEvent event) {
        ConnStateNotifier.notifyAck(this, event);
    }

    @Override
    public void onPayload(ConnectFailureBatch fail) {
        ConnStateNotifier.notifyPayload(this, fail);
    }

    @Override
    public void onStatus(AddressBatch addressBatch) {
        ConnStateNotifier.notifyStatus(this, addressBatch);
    }

    @Override
    public void onIdle() {
        ConnStateNotifier.notifyIdle(this);
    }

    @Override
    public void onDevicesFound(List devices) {
        ConnStateNotifier.notifyDevices(this, devices);
    }

    @Override
    public void onPacketsSent(ConnectSuccess success, List packets) {
        ConnStateNotifier.notifyPacketsSent(this, success, packets);
    }

    @Override
    public void onError(ConnectReport report) {
        ConnStateNotifier.notifyError(this, report);
    }

    @Override
    public void onBatchReceived(List packets) {
        ConnStateNotifier.notifyDeviceList(this, packets);
    }

    @Override
    public void onTimeout(long timeout) {
        ConnStateNotifier.notifyTimeout(this, timeout);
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
    public void onDisconnected() {
        ConnStateNotifier.notifyDisconnected(this);
    }
}
