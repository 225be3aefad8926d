/*
 * Receives connection events and push packets. Except for onConnected and onMessage, each listener
 * callback is relayed unchanged to ConnStateNotifier with this as the source, while onConnected
 * empties the pending-ack map. Notify packets of any type other than the second are delivered
 * straight to push observers. In second-type notify packets, items flagged needack are held in
 * pendingAcks, their task ids are sent back on the connection, and progress is reported to
 * ackListener. A held item reaches observers only when a later update packet names its task id,
 * whereas unflagged items are delivered at once.
 */
package app.push2;

import android.text.TextUtils;

import app.conn.ConnCallback;
import app.connstate.ConnStateListener;
import app.connstate.ConnStateNotifier;
import app.conn.handshake2.HandshakeResultEvent;
import app.events.LoginResultEvent;
import app.net.connect.AddressBatch;
import app.net.connect.ConnectFailureBatch;
import app.net.connect.ConnectReport;
import app.net.connect.ConnectSuccess;
import app.protocol2.CommandIds;
import app.protocol2.MessageTypes;
import app.util.CoreUtils;
import app.util.Log2;
import conn.codec.ConnPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tech.fenmeria.comm.facade.InKeConnClient;

public class PushConnection implements ConnStateListener {
  /**
   * 所有已经解析了，但未发ACK的消息，
   */
  public final Map<String, JSONObject> pendingAcks = new ConcurrentHashMap<>();

  public final PushObservable pushObservable = new PushObservable();

  public InKeConnClient connClient;

  /**
   * volatile, so a listener set from another thread is seen by onMessage and the send callbacks.
   */
  public volatile PushAckListener ackListener;

  @Override
  public void onDevicesFound(List list) {
    ConnStateNotifier.notifyDevices(this, list);
  }

  @Override
  public void onAck(HandshakeResultEvent event) {
    ConnStateNotifier.notifyRequest(this, event);
  }

  @Override
  public void onPayload(ConnectFailureBatch connectFailureBatch) {
    ConnStateNotifier.notifyPayload(this, connectFailureBatch);
  }

  @Override
  public void onPacketsSent(ConnectSuccess sentEvent, List obs) {
    ConnStateNotifier.notifyPacketsSent(this, sentEvent, obs);
  }

  @Override
  public void onError(ConnectReport connectReport) {
    ConnStateNotifier.notifyError(this, connectReport);
  }

  @Override
  public void onSendResult(HandshakeResultEvent event) {
    ConnStateNotifier.notifyAck(this, event);
  }

  @Override
  public void onConnected() {
    // A new connection discards items still waiting for an ack reply, and those items never reach
    // observers.
    this.pendingAcks.clear();
  }

  @Override
  public void onResponse(LoginResultEvent event) {
    ConnStateNotifier.notifyResult(this, event);
  }

  @Override
  public void onIdle() {
    ConnStateNotifier.notifyIdle(this);
  }

  @Override
  public void onEvent(Object object) {
    ConnStateNotifier.notifyObject(this, object);
  }

  @Override
  public void onTimeout(long terminalId) {
    ConnStateNotifier.notifyTimeout(this, terminalId);
  }

  @Override
  public void onRequest(LoginResultEvent event) {
    ConnStateNotifier.notifyHandshake(this, event);
  }

  @Override
  public void onBatchReceived(List packets) {
    ConnStateNotifier.notifyDeviceList(this, packets);
  }

  @Override
  public void onDelay(long delay) {
    ConnStateNotifier.notifyDelay(this, delay);
  }

  @Override
  public void onDisconnected() {
    ConnStateNotifier.notifyDisconnected(this);
  }

  @Override
  public void onStatus(AddressBatch statusList) {
    ConnStateNotifier.notifyStatus(this, statusList);
  }

  @Override
  public void onReady() {
    ConnStateNotifier.notifyReady(this);
  }

  /**
   * Handles two commands: cmdNotify carries pushes and cmdUpdate carries ack replies. Packets with
   * any other command are ignored.
   */
  @Override
  public void onMessage(ConnPacket packet) {
    // 处理公共推送
    if (CommandIds.cmdNotify.equals(packet.cmd)) {
      Log2.debug("PushConnStateObserver","收到推送消息~");
      if (!MessageTypes.typeSecond.equals(packet.basic)) {
        // For these bodies, each item that parseBusBuf yields goes to observers, whatever its
        // needack flag.
        CoreUtils.parseBusBuf(packet.getBodyJson(), this::notifyPushObservers);
      } else {
        final List<String> ackIds = new ArrayList<>();
        // collectAck fills ackIds and pendingAcks with flagged items and delivers the rest
        // directly.
        CoreUtils.parseBusBuf(packet.getBodyJson(), object -> collectAck(ackIds, object));
        if (!ackIds.isEmpty()) {
          Log2.debug("PushConnStateObserver","needAckList = " + ackIds.toString());
          // With no client set, the ids stay in pendingAcks and no request is sent.
          if (connClient == null) {
            Log2.debug("PushConnStateObserver","onChannelRead conn is null");
            return;
          }
          if (ackListener != null) {
            ackListener.onAckSending(connClient.getEventListener().value,
                ackIds);
          }
          // Sends one cmdQuery request that lists all the task ids and reuses the incoming
          // packet's header text. For example, ids a and b become [{"taskid":"a"},{"taskid":"b"}].
          connClient.getConnState()
              .requestWithArray(CommandIds.cmdQuery, MessageTypes.typeSecond, buildTaskArray(ackIds),
                  packet.getHeaderJsonText(), new ConnCallback() {
                    @Override
                    public void onFailure(int errorCode, Throwable throwable, JSONObject object) {
                      Log2.error("PushConnStateObserver",
                          "推送ACK消息发送失败，code: " + errorCode, throwable);
                      // On failure the held items are removed, so they are never delivered, and
                      // the listener receives code 1.
                      for (String id : ackIds) {
                        pendingAcks.remove(id);
                      }
                      if (ackListener != null) {
                        ackListener
                            .onAckFinished(connClient.getEventListener().value, ackIds, 1,
                                throwable);
                      }
                    }

                    @Override
                    public void onSuccess(JSONObject object) {
                      // Success leaves the items in pendingAcks; each is delivered only when a
                      // cmdUpdate reply names it.
                      Log2.warn("PushConnStateObserver","推送ACK消息发送完成");
                      if (ackListener != null) {
                        ackListener
                            .onAckFinished(connClient.getEventListener().value, ackIds, 0,
                                null);
                      }
                    }
                  });
        }
      }
    } else if (CommandIds.cmdUpdate.equals(packet.cmd)) {
      final List<String> ackIds = new ArrayList<>();
      // handleAckReply lists every task id in the reply and releases any matching held item to
      // observers.
      CoreUtils.parseBusBuf(packet.getBodyJson(), object -> handleAckReply(ackIds, object));
      Log2.debug("PushConnStateObserver","收到推送ACK响应，taskList = " + ackIds
          .toString());
      if (ackListener != null) {
        ackListener.onAckReceived(connClient.getEventListener().value, ackIds);
      }
    }
  }

  /**
   * A missing needack counts as false. A flagged item with an empty or missing taskid is neither
   * acked nor delivered.
   */
  private void collectAck(List<String> ackIds, JSONObject pushItem) {
    // 需要确认
    if (pushItem.optBoolean("needack", false)) {
      String taskId = pushItem.optString("taskid");
      if (!TextUtils.isEmpty(taskId)) {
        ackIds.add(taskId);
        // If the same task id arrives twice, the later item replaces the held one, and the id
        // appears twice in ackIds.
        pendingAcks.put(taskId, pushItem);
      }
    } else {
      notifyPushObservers(pushItem);
    }
  }

  private void handleAckReply(List<String> ackIds, JSONObject pushItem) {
    String taskId = pushItem.optString("taskid");
    if (!TextUtils.isEmpty(taskId)) {
      ackIds.add(taskId);
      // Ids that are not pending, whether already delivered, dropped or unknown, are still
      // reported to the listener but deliver nothing, so a held item reaches observers at most
      // once.
      if (pendingAcks.containsKey(taskId)) {
        final JSONObject push = pendingAcks.remove(taskId);
        if (push != null) {
          notifyPushObservers(push);
        }
      }
    }
  }

  /**
   * Wraps each id in an object with a single taskid field, keeping the iteration order.
   */
  public final JSONArray buildTaskArray(Iterable<String> idList) {
    JSONArray jsonArray = new JSONArray();

    try {
      for (String id : idList) {
        JSONObject junk = new JSONObject();
        junk.put("taskid", id);

        jsonArray.put(junk);
      }
    } catch (JSONException e) {
      // never should JSONException
      throw new RuntimeException("impossible", e);
    }

    return jsonArray;
  }

  /**
   * setChanged must come first, because Observable.notifyObservers does nothing unless the changed
   * flag is set, and it clears the flag after notifying.
   */
  public final void notifyPushObservers(final JSONObject object) {
    pushObservable.setChanged();
    pushObservable.notifyObservers(object);
  }

  /**
   * Observers receive the pushed JSONObject as the update argument.
   */
  public void addPushObserver(PushObserver observer) {
    pushObservable.addObserver(observer);
  }

  public void removePushObserver(PushObserver observer) {
    pushObservable.deleteObserver(observer);
  }

  public void setOnPushAckStatusChangedListener(PushAckListener listener) {
    ackListener = listener;
  }

  public void setConnClient(InKeConnClient connClient) {
    this.connClient = connClient;
  }
}
