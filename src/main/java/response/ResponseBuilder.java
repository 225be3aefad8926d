/*
 * Builds the map-shaped replies sent back to callers: dm_error is 0 on success, or holds the code
 * on error alongside error_msg, and payloads go under data.
 */
package response;

import json.adapter.JsonUtils;

import java.util.HashMap;
import java.util.Map;

public class ResponseBuilder {
    public static Map<String, Object> buildError(int dmError, String dueError) {
        Map<String, Object> data = new HashMap<>();
        data.put("dm_error", dmError);
        data.put("error_msg", dueError);
        return data;
    }

    public static Map<String, Object> buildSuccess() {
        Map<String, Object> data = new HashMap<>();
        data.put("dm_error", 0);
        return data;
    }

    public static Map<String, Object> wrapData(Map<String, Object> data) {
        Map<String, Object> response = buildSuccess();
        response.put("data", data);
        return response;
    }

    /**
     * Serializes obj with Gson and reads it back as a HashMap, so a null obj leaves data null.
     */
    public static Map<String, Object> toMap(Object obj) {
        String str = JsonUtils.getGson().toJson(obj);
        Map<String, Object> dataSrc = JsonUtils.getGson().fromJson(str, HashMap.class);
        Map<String, Object> ret = wrapData(dataSrc);
        return ret;

    }
}
