/*
 * Static helpers that supply device values and limits for the tracker. Most read one field
 * straight from AtomManager's device info. The IMSI and IMEI values pass through
 * DataEncoder.encode first. getAfid alone catches failures and returns an empty string; the others
 * let any exception reach the caller.
 */
package app.tracker;

import app.atom.AtomManager;

import app.util6.DataEncoder;

import app.log2.IKLog;

public final class TrackerFields {

  /**
   * Catching Throwable covers errors such as a missing method in an older device library, and also
   * exceptions. In every such case the result is an empty string.
   */
  public static String getAfid(TrackerConfig config) {
    try {
      return AtomManager.getInstance().getDeviceInfo().getAfId();
    } catch (Throwable e) {
      // 防御性代码
      IKLog.warn("IKTracker", "can't get afid, please upgrade your atom lib version to at least 1.2.12 by looking up changelog doc.");
    }
    return "";
  }

  public static String getEncodedIdentifier(TrackerConfig config) {
    // The encoded value returned here comes from getImsi.
    return DataEncoder.encode(AtomManager.getInstance().getDeviceInfo().getImsi());
  }

  public static String getEncodedAltIdentifier(TrackerConfig config) {
    return DataEncoder.encode(AtomManager.getInstance().getDeviceInfo().getImei());
  }

  public static String getSecondaryId(TrackerConfig config) {
    return AtomManager.getInstance().getDeviceInfo().getNdId();
  }

  /**
   * This always returns an empty string.
   */
  public static String getReservedValue(TrackerConfig config) {
    return "";
  }

  public static long getMaxCacheBytes(TrackerConfig config) {
    // 1024 * 1024 * 4 = 4,194,304 bytes, the same 4 MiB that TrackerConfig describes as the
    // default for 0 or less.
    return 1024 * 1024 * 4; //4MB
  }

  public static String getDeviceInfo(TrackerConfig config) {
    return AtomManager.getInstance().getDeviceInfo().getDeviceName();
  }

  public static String getReservedExtra(TrackerConfig config) {
    // This always returns an empty string.
    return "";
  }

  public static String getNetworkInfo(TrackerConfig config) {
    return AtomManager.getInstance().getDeviceInfo().getConnection();
  }

  public static String getOsInfo(TrackerConfig config) {
    return AtomManager.getInstance().getDeviceInfo().getOsVersion();
  }
}
