package app.tracker;

import java.util.HashMap;

import okhttp3.OkHttpClient;

/**
 * Settings supplied once to IKTracker.init; a null config makes init throw.
 */
public interface TrackerConfig {

  String getAppKey();

  String getChannel();

  String getAppId();

  String getSdkVersion();

  HashMap<String, String> getExtras();

  String getUid();

  String getBizCode();

  String getUploadUrl();

  /**
   * May return null; init then keeps the network manager's existing client.
   */
  OkHttpClient getHttpClient();

  boolean isDebug();

  String getCv();

  String getLc();

  String getCc();

  String getOaid();

  String getNdid();

  String getMsid();

  String getMeid();

  String getAdId();

  String getImei();

  String getMtId();

  String getMtxId();

  String getAfid();

  String getLogId();

  /**
   * Above this many bytes in a store's file the storage monitor trims it; 0 or less means 4 MiB.
   */
  long getMaxCacheBytes();

  /**
   * The number of waiting events in a store at which the batched strategy sends them at once.
   */
  int getMaxBatchSize();

  /**
   * Used by the send strategies; unit is not fixed here.
   */
  long getUploadInterval();

}
