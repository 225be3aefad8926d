package app.comm;

import org.json.JSONObject;

/**
 * 请求结果公共回调接口。
 */
public interface ResultCallback {

    /**
     * 空回调。
     *
     * <p>调用方未传入回调时的默认承接。</p>
     */
    ResultCallback NO_OP = CallbackDefaults::onResult;

    /**
     * 返回结果。
     *
     * @param resultCode 结果码。
     * @param msg 结果提示。
     * @param data 返回数据。
     */
    void onResult(int resultCode, String msg, JSONObject data);
}
