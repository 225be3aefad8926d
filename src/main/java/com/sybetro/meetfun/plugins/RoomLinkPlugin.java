/*
 * Relays long-connection messages from CommSdk to Flutter on a fixed channel and sets or clears a
 * window flag when a room is entered or left. Each packet goes from the listener to bridgeCallback
 * as JSON text, then to the Handler as message 1, which queues it. The queue is drained by message
 * 2, and each drain pass sends one entry to Dart as "onMessage". Because every step runs through
 * one Handler, queueing and delivery happen on that Handler's Looper thread whatever thread
 * CommSdk calls from. The listener is registered on engine attach and removed on detach.
 */
package com.sybetro.meetfun.plugins;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.netty.util.internal.StringUtil;

import java.util.LinkedList;
import java.util.Map;

import org.json.JSONObject;

import app.callback.Action2;
import app.comm.CommSdk;
import app.zendaro.MessageListener;

public class RoomLinkPlugin extends MethodChannelPlugin implements Handler.Callback {

    public final LinkedList<String> messageQueue = new LinkedList<String>();

    /**
     * The callback-only Handler constructor binds to the Looper of the thread that builds the
     * plugin, so that thread must have one.
     */
    public final Handler handler = new Handler(this);

    public RoomLinkPlugin() {
        super("yimi.room.link.bridge");

        // Only the packet's JSON text is forwarded; a null packet or empty text is dropped before
        // it reaches the Handler.
        bridgeCallback = (t, p) -> {
            if (p != null) {
                String m = p.toString();
                if (!StringUtil.isNullOrEmpty(m)) {
                    Message msg = handler.obtainMessage(MESSAGE_ON_MESSAGE, m);
                    handler.sendMessage(msg);
                }
            }
        };
        // Created here but added to CommSdk only in onEngineAttached, so no packets arrive before
        // an engine is attached.
        listener = packet -> bridgeCallback.call(packet.optString("cmd"), packet);
    }

    @Override
    public void onEngineAttached() {
        // Channel methods are registered on every attach rather than in the constructor.
        registerMethod("sendMessage", this::sendMessage);
        registerMethod("leaveRoom", this::leaveRoom);
        registerMethod("enterRoom", this::enterRoom);
        CommSdk.getInstance().addMessageHandler(listener);
    }

    private static final int MESSAGE_ON_MESSAGE                           = 1;
    private static final int MESSAGE_DISPATCH_ENGINE_MESSAGE              = 2;

    public final Action2<String, JSONObject> bridgeCallback;

    // The long connection's bus messages, named by their cmd.
    private final MessageListener listener;

    @Override
    public boolean handleMessage(@NonNull Message msg) {
        switch (msg.what) {
            case MESSAGE_ON_MESSAGE: {
                queueMessage(msg);
                break;
            }
            case MESSAGE_DISPATCH_ENGINE_MESSAGE: {
                dispatchNextMessage();
                break;
            }
        }
        // Returns true for every message, including unknown codes, so the Handler treats each one
        // as handled.
        return true;
    }
    /**
     * Objects that are not Strings are ignored. Each queued string posts one dispatch pass.
     */
    public final void queueMessage(Message msg) {
        if (msg.obj instanceof String) {
            messageQueue.add((String) msg.obj);
            Message dispatchMsg = handler.obtainMessage(MESSAGE_DISPATCH_ENGINE_MESSAGE);
            handler.sendMessage(dispatchMsg);
        }
    }

    public final void enterRoom(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        setKeepScreenOn(true);
        result.success("");
    }

    public final void setKeepScreenOn(boolean keepOn) {
        Activity activity = getActivity();
        if (activity != null) {
            if (keepOn) {
                // Adds window flag 128 when keepOn is true and clears the same flag otherwise;
                // without an activity nothing changes.
                activity.getWindow().addFlags(128);
            } else {
                activity.getWindow().clearFlags(128);
            }
        }
    }

    public final void leaveRoom(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        setKeepScreenOn(false);
        result.success("");
    }

    public final void sendMessage(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        String tp = call.argument("tp");
        Map<String, Object> params = call.argument("params");
        result.success("");
    }

    /**
     * Sends at most one queued message per pass, then posts another pass, so the queue drains one
     * entry per Handler turn and other messages can run in between. The chain stops when a pass
     * finds the queue empty. For example, with three strings queued, three passes send them and
     * later passes return at once.
     */
    public final void dispatchNextMessage() {
        if (messageQueue.isEmpty()) {
            return;
        }
        try {
            String msg = messageQueue.poll();
            if (msg !=null) {
                channel.invokeMethod("onMessage", msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Message dispatchMsg = handler.obtainMessage(MESSAGE_DISPATCH_ENGINE_MESSAGE);
        handler.sendMessage(dispatchMsg);
    }

    @Override
    public void onEngineDetached() {
        CommSdk.getInstance().removeMessageHandler(listener);
        // Drops pending Handler messages, but strings already in messageQueue stay there and go
        // out once a new message triggers a pass after the next attach.
        handler.removeCallbacksAndMessages(null);
    }
}
