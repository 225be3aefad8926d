/*
 * Bridges the long-connection message bus to Flutter over the "yimi.message.flutter.bridge"
 * channel. While the engine is attached, listener is registered with CommSdk, and each packet
 * flows through callback into dispatch. dispatch hands "client_log" packets to the diagnosis
 * uploader and drops packets that carry a liveid. It posts every other packet to messageHandler,
 * which calls "receivedMessage" with the packet's JSON text on the main thread.
 */
package app.flutter.plugins;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.sybetro.meetfun.log.DiagnosisLogUploader;
import com.sybetro.meetfun.plugins.MethodChannelPlugin;

import app.callback.Action2;
import app.comm.CommSdk;
import app.zendaro.MessageListener;

import org.json.JSONObject;

public class MessageBridgePlugin extends MethodChannelPlugin {

    // Forwards messages to Flutter on the main thread
    public Handler messageHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            JSONObject object = (JSONObject) msg.obj;
            // The single argument is the whole packet serialized as a JSON string.
            channel.invokeMethod("receivedMessage", object.toString());
        }
    };

    /**
     * dispatch reads cmd again from the object itself, so the name argument passed here does not
     * affect routing.
     */
    public Action2<String, JSONObject> callback = (name, object) -> {
        dispatch(name, object);
    };

    // The long connection's bus messages, named by their cmd.
    private final MessageListener listener = packet -> callback.call(packet.optString("cmd"), packet);

    private void dispatch(String name, JSONObject obj) {
        String cmd = obj.optString("cmd");
        if ("client_log".equals(cmd)) {
            DiagnosisLogUploader.getInstance().handleDiagnosisMessage(obj);
            return;
        }
        // Only messages without a live id are forwarded
        String liveid = obj.optString("liveid", null);
        if (TextUtils.isEmpty(liveid)) {
            // Posting through the main-looper handler moves the channel call onto the main thread,
            // whatever thread the bus listener runs on.
            Message message = Message.obtain();
            message.obj = obj;
            messageHandler.sendMessage(message);
        }
    }

    public MessageBridgePlugin() {
        super("yimi.message.flutter.bridge");
    }

    @Override
    public void onEngineAttached() {
        super.onEngineAttached();
        // Registered after the base attach runs, so packets can only arrive once the base class
        // has done its attach work.
        CommSdk.getInstance().addMessageHandler(listener);
    }

    @Override
    public void onEngineDetached() {
        // Unregistered before the base detach, so no new packet is dispatched while the base class
        // is tearing down.
        CommSdk.getInstance().removeMessageHandler(listener);
        super.onEngineDetached();
    }
}
