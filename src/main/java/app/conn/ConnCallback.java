/*
 * Defines the two result hooks for a connection operation: success with optional JSON data, or
 * failure with an error code and a cause. EMPTY ignores both.
 */
package app.conn;

import org.json.JSONObject;

/**
 * 连接结果回调接口
 */
public interface ConnCallback {
    /**
     * 无操作版本
     */
    ConnCallback EMPTY = new ConnCallback() {
        @Override
        public void onSuccess(JSONObject data) {
            // 无操作
        }

        @Override
        public void onFailure(int errcode, Throwable e, JSONObject data) {
            // 无操作
        }
    };

    /**
     * 业务操作成功
     */
    void onSuccess(JSONObject data);

    /**
     * 业务操作失败时的回调
     */
    void onFailure(int errcode, Throwable e, JSONObject data);
}
