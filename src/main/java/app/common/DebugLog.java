/*
 * Logging entry points that return at once unless the static enabled flag has been set.
 */
package app.common;

import android.text.TextUtils;

public class DebugLog {
  public static boolean enabled;

  public static void info(String log, String description) {
    if (!enabled) {
        return;
    }
    TextUtils.isEmpty(log);
  }

  public static void debug(String log, String description) {
    if (!enabled) {
      return;
    }
    TextUtils.isEmpty(log);
  }
}
