package comm.push;

import android.content.Context;

import org.json.JSONObject;

/**
 * 推送监听
 */
public interface PushListener {

    /**
     * 收到推送消息监听
     * 
     * @param context 上下文
     * @param msgId 消息id
     * @param rawData 推送消息内容
     * @return true: 消息已处理; false: 消息未处理
     */
    boolean handleMessage(Context context, int msgId, JSONObject rawData);

    /**
     * 获取到注册推送token
     * 
     * @param vendor 厂商Id
     */
    void onRegistered(Context context, int vendor, String smid);

    /**
     * 推送消息被打开
     * 
     * @param context 上下文
     * @param vendor 厂商Id
     * @param rawData 推送消息内容
     */
    void onMessageOpened(Context context, int vendor, JSONObject rawData);
}
