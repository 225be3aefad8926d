package app.comm;

import org.json.JSONObject;

/**
 * {@link ResultCallback} 的缺省实现。
 */
public final class CallbackDefaults {

    /**
     * 空实现。
     *
     * @param resultCode 结果码。
     * @param msg 结果提示。
     * @param data 返回数据。
     */
    public static void onResult(int resultCode, String msg, JSONObject data) {
        // 空实现，允许调用方不关心回调细节。
    }
}
