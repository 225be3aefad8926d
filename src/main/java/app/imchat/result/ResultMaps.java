/*
 * Builds response maps keyed by dm_error, error_msg and data. A dm_error of 0 marks success, and
 * error results carry no data entry.
 */
package app.imchat.result;

import java.util.HashMap;
import java.util.Map;

public class ResultMaps {
  public static Map<String, Object> buildResult(int code, String msg, Map data) {
    Map<String, Object> result = new HashMap<>();
    result.put("dm_error", code);
    result.put("error_msg", msg);
    // A null data map leaves the data key out entirely, so callers can tell a missing key from an
    // empty map.
    if (data != null) {
      result.put("data", data);
    }
    return result;
  }

  public static Map<String, Object> successResult() {
    Map<String, Object> result = new HashMap<>();
    result.put("dm_error", 0);
    return result;
  }

  public static Map<String, Object> dataResult(Map data) {
    Map<String, Object> result = successResult();
    // This repeats the 0 that successResult already set. Data is put even when it is null, unlike
    // buildResult.
    result.put("dm_error", 0);
    result.put("data", data);
    return result;
  }

  public static Map<String, Object> errorResult(int code, String msg) {
    return buildResult(code, msg, null);
  }
}
