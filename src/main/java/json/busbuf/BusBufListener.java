/*
 * Callback pair through which BusBufParser hands out objects or error text.
 */
package json.busbuf;

import org.json.JSONObject;

/**
 * 解析bus_buf相关的函数
 */
public interface BusBufListener {
    /**
     * 回调一个bus_buf的对象节点
     */
    void onBusBufObject(JSONObject busBuf);
    void onError(String errorMsg);
}
