/*
 * Splits a JSON payload on its bus_buf node and hands each object found to a BusBufListener.
 * parseBusBuf chooses between object, array and whole-payload delivery, and parseArray walks
 * arrays, skipping entries that are not objects.
 */
package json.busbuf;

import app.log2.IKLog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 把通用的bus_buf协议切割开，拿出每一里头一条通用的消息,与具体业务业务消息
 */
public class BusBufParser {

    /**
     * 解析bus_buf数组，逐个回调其中的对象节点<br />
     * 不是对象的元素会被过滤，全部不合法时回调错误
     */
    public static void parseArray(JSONArray busBufArray, BusBufListener callback){
        int count = busBufArray.length();
        if (count == 0){
            callback.onError("数据异常，bus_buf数组为空");
            return;
        }
        int successCount = 0;
        for(int i = 0; i < count; i++){
            // JSON null and scalar entries fail the instanceof check and are logged and skipped.
            Object object = busBufArray.opt(i);
            if (!(object instanceof JSONObject)){
                IKLog.error("LubanComm_BusbufJsonParser", "bus_buf数组第"+i+"个数据不是对象，不合法，已经过滤");
            }else {
                successCount += 1;
                JSONObject busBufObj = (JSONObject) object;
                callback.onBusBufObject(busBufObj);
            }
        }
        // The error fires only when nothing was delivered. For example, [1, "a"] gives two logged
        // skips and then onError, while [1, {}] gives one callback and no error.
        if (successCount == 0){
            callback.onError("数据异常，bus_buf数组的数据不合规");
        }
    }


    /**
     * 检查bus_buf是否存在，存在就按JsonObject或者Array解析<br/>
     * 不存在就直接把整个对象回调出去
     */
    public static void parseBusBuf(JSONObject jsonObj, BusBufListener callback){
        // A null payload produces neither callback.
        if (jsonObj == null){
            return;
        }
        Object busBuf = jsonObj.opt("bus_buf");
        if (busBuf != null){
            //传递的为Object
            if (busBuf instanceof JSONObject) {
                callback.onBusBufObject((JSONObject) busBuf);
            }else if (busBuf instanceof JSONArray){
                parseArray((JSONArray) busBuf, callback);
            }else{
                callback.onError("bus_buf节点的数据必须是对象或者数组，而目前为："+busBuf.toString());
            }
        }else{
            //没有bus_buf节点，直接回调原对象
            callback.onBusBufObject(jsonObj);
        }
    }
}
