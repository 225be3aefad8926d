/*
 * Receives downlink messages from the long connection and hands each IM message to registered
 * callbacks. subscribe() registers the inner receiver with CommSdk and unsubscribe() removes it,
 * with the subscribed flag preventing a double registration. The receiver reads the "ms" array
 * from each downlink, takes the "tp" topic and "bd" body of every entry, and passes them to
 * dispatch(), which calls every listener in the order it was added. A shared instance comes from
 * getInstance() through a holder class, but the constructor is public too.
 */
package app.im;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.im.callback.JsonCallback;
import app.comm.CommSdk;
import app.log2.IKLog;
import app.zendaro.MessageListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Im长连接 消息分发器
 * 长连接的其他消息,非IM类的消息监听若需要监听通过注册 {@link app.zendaro.MessageListener}（客户端下行消息
 * 监听器）进行监听操作
 *
 */
public class ImLongConnectManager {

    /**
     * subscribe() and unsubscribe() pass this same receiver object to CommSdk, so it must stay the
     * same for the life of the manager.
     */
    public ImMessageReceiver connectionListener = new ImMessageReceiver();

    /**
     * Set only by subscribe() and cleared only by unsubscribe(), so subscribing again after an
     * unsubscribe registers the receiver once more.
     */
    public boolean subscribed = false;
    public List<JsonCallback> listeners = new CopyOnWriteArrayList<>();

    // ======================================================
    /**
     * 单例懒加载ImLongConnectManager
     */

    public static class ImManagerHolder {
        /**
         * Created during initialization of the holder class, which the JVM runs once, on the first
         * getInstance() call.
         */
        public final static ImLongConnectManager instance = new ImLongConnectManager();

        public static ImLongConnectManager get() {
            return instance;
        }
    }

    public static ImLongConnectManager getInstance() {
        return ImManagerHolder.get();
    }

    public ImLongConnectManager() {
    }

    // ======================================================

    /**
     * 订阅 注册消息监听器
     */
    public void subscribe() {
        // Repeated calls do nothing while already subscribed, so the receiver never sits in
        // CommSdk twice through this method.
        if (!subscribed) {
            // 给CommSdk.class添加消息监听器
            CommSdk.getInstance().addMessageHandler(connectionListener);
            subscribed = true;
        }
    }

    /**
     * 取消订阅
     */
    public void unsubscribe() {
        if (subscribed) {
            CommSdk.getInstance().removeMessageHandler(connectionListener);
            subscribed = false;
        }
    }

    /**
     * 分发IM的消息
     */
    public final void dispatch(String topic, JSONObject json) {
        // Iterates a snapshot of the list, so a callback may add or remove listeners during dispatch.
        for (JsonCallback listener : listeners) {
            // The body may be null when "bd" is missing or is not an object. An exception thrown
            // by one callback stops the callbacks after it for this message.
            listener.onJson(topic, json);
        }
    }

    /**
     * 添加IM消息回调方法
     */
    public void addListener(JsonCallback listener) {
        // Uses equals(), so adding the same callback twice keeps a single entry and it is called
        // once per message.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(JsonCallback listener) {
        listeners.remove(listener);
    }

    /**
     * 解析长连接下行的IM消息并分发给已注册的回调
     */
    public class ImMessageReceiver implements MessageListener {
        @Override
        public void onMessage(JSONObject data) {
            if (data == null) {
                IKLog.debug("NWIMSDK", "ImLongConnectManager 收到的下行, 数据为空");
            } else {
                // If "ms" is absent or is not an array, nothing is dispatched and nothing is
                // logged.
                JSONArray ms = data.optJSONArray("ms");
                if (ms == null) {
                    return;
                }
                for (int i = 0; i < ms.length(); i++) {
                    // Entries that are not JSON objects are skipped. For example,
                    // [{"tp":"a","bd":{}}, 5] dispatches only topic "a".
                    JSONObject m = ms.optJSONObject(i);
                    if (m == null) {
                        continue;
                    }
                    // org.json optString returns "" for a missing key, so an entry without "tp" is
                    // dispatched with an empty topic.
                    String topic = m.optString("tp");
                    JSONObject body = m.optJSONObject("bd");
                    if (topic != null) {
                        dispatch(topic, body);
                    }
                }
            }
        }

    }

}
